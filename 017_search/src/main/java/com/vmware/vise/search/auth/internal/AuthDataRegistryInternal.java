package com.vmware.vise.search.auth.internal;

import com.vmware.vise.search.auth.AuthData;
import com.vmware.vise.search.auth.AuthDataRegistry;

/**
 * The reading side of an {@link AuthDataRegistry}, and its listeners.
 */
public interface AuthDataRegistryInternal extends AuthDataRegistry {
   /**
    * @return the authentication data of the endpoint, asked from its provider if it has one;
    *    null if the endpoint has none
    */
   AuthData get(String serviceEndpointUrl);

   void addListener(AuthDataRegistryListener listener);

   void removeListener(AuthDataRegistryListener listener);
}
