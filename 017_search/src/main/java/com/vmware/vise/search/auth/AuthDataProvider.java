package com.vmware.vise.search.auth;

/**
 * Gives the {@link AuthData} of a service endpoint when it is asked for, e.g. a fresh token.
 */
public interface AuthDataProvider {
   AuthData getAuthData(String serviceEndpointUrl);
}
