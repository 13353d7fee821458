package com.vmware.vise.search.auth;

/**
 * <p>
 *    A repository used to store and access AuthData instances.
 * </p>
 * <p>
 *    An instance of this class can be obtained by the {@link AuthDataRegistryHelper} from an HttpSession.
 * </p>
 */
public interface AuthDataRegistry {
   /**
    * Adds a registry element.
    * Any previously associated AuthData is overwritten.
    */
   public void add(String serviceEndpointUrl, AuthData authData);

   /**
    * Adds a registry element.<br/>
    * Any previously associated AuthData is overwritten.
    */
   public void add(String serviceEndpointUrl, AuthDataProvider authDataProvider);

   /**
    * Adds a registry element.<br/>
    * If there is an associated AuthData its value is not modified and false is returned.<br/>
    */
   public boolean addIfAbsent(String serviceEndpointUrl, AuthData authData);

   /**
    * Adds a registry element.<br/>
    * If there is an associated AuthData its value is not modified and false is returned.<br/>
    */
   public boolean addIfAbsent(String serviceEndpointUrl, AuthDataProvider authDataProvider);

   /**
    * Removes the mapping for a serviceEndpointUrl from this AuthDataRegistry.
    */
   public boolean remove(String serviceEndpointUrl);

   /**
    * Removes the entry for a serviceEndpointUrl only if it is currently mapped to the given AuthData.<br/>
    * Removal will not occur if value not equals the one specified.
    */
   public boolean remove(String serviceEndpointUrl, AuthData authData);

   /**
    * Removes the entry for a serviceEndpointUrl only if it is currently mapped to the given AuthDataProvider.<br/>
    * Removal will not occur if value not equals the one specified.
    */
   public boolean remove(String serviceEndpointUrl, AuthDataProvider authDataProvider);
}
