/*
 * Immutable event passed to registry listeners. It names the registry that changed, the endpoint
 * URL affected and the element that was added or removed. The constructor rejects null for each of
 * the three arguments, so listeners can use every getter without null checks.
 */
package com.vmware.vise.search.auth.internal;

import com.vmware.vise.search.auth.AuthDataRegistry;

public class AuthDataRegistryEvent {

   private final AuthDataRegistry _authDataRegistry;
   private final String _serviceEndpointUrl;
   /**
    * For a conditional remove this is a freshly built element equal to the stored one, not the
    * stored instance itself.
    */
   private final AuthDataRegistryImpl.RegistryElement _registryElement;

   public AuthDataRegistryEvent(
         AuthDataRegistry authDataRegistry,
         String serviceEndpointUrl,
         AuthDataRegistryImpl.RegistryElement registryElement) {
      if (authDataRegistry == null) {
         throw new IllegalArgumentException("authDataRegistry shouldn't be null");
      }
      if (serviceEndpointUrl == null) {
         throw new IllegalArgumentException("serviceEndpointUrl shouldn't be null");
      }
      if (registryElement == null) {
         throw new IllegalArgumentException("registryElement shouldn't be null");
      }
      _authDataRegistry = authDataRegistry;
      _serviceEndpointUrl = serviceEndpointUrl;
      _registryElement = registryElement;
   }

   public AuthDataRegistry getAuthDataRegistry() {
      return _authDataRegistry;
   }

   public String getServiceEndpointUrl() {
      return _serviceEndpointUrl;
   }

   public AuthDataRegistryImpl.RegistryElement getRegistryElement() {
      return _registryElement;
   }
}
