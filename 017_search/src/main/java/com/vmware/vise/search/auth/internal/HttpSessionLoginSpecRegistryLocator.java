/*
 * Fetches the registry bound to the current thread's HTTP session through AuthDataRegistryHelper
 * and returns it as the internal interface, turning a session object of the wrong type into an
 * IllegalStateException that names that type.
 */
package com.vmware.vise.search.auth.internal;

import com.vmware.vise.search.auth.AuthDataRegistry;
import com.vmware.vise.search.auth.AuthDataRegistryHelper;

public class HttpSessionLoginSpecRegistryLocator implements AuthDataRegistryLocator {

   @Override
   public AuthDataRegistryInternal lookupAuthDataRegistry() {
      AuthDataRegistry registry = null;
      try {
         registry = AuthDataRegistryHelper.getAuthDataRegistry();
         return (AuthDataRegistryInternal) registry;
      } catch (ClassCastException cce) {
         throw new IllegalStateException("The session contains an invalid " + AuthDataRegistry.class.getSimpleName()
               + ". Its type is: " + (registry != null ? registry.getClass().getName() : null), cce);
      }
   }
}
