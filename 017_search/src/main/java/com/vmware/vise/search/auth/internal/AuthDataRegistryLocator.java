package com.vmware.vise.search.auth.internal;

/**
 * Finds the authentication data registry of the current user.
 */
public interface AuthDataRegistryLocator {
   AuthDataRegistryInternal lookupAuthDataRegistry();
}
