package com.vmware.vise.search.auth.internal;

/**
 * Told when authentication data is added to or removed from an
 * {@link AuthDataRegistryInternal}.
 */
public interface AuthDataRegistryListener {
   void authDataAdded(AuthDataRegistryEvent event);

   void authDataRemoved(AuthDataRegistryEvent event);
}
