package com.vmware.vise.security;

/**
 * Marker interface for secondary authentication handlers.
 */
public interface SecondaryAuthenticationHandler extends AuthenticationHandler {

}
