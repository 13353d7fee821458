/*
 * Stand-in for the client library of the sign-in (SSO) service (outside code; the token service runs
 * on the platform services controller, which this machine does not run). How a token is bound to its holder.
 */
package com.vmware.vim.sso.client;

public enum ConfirmationType {
    BEARER, HOLDER_OF_KEY
}
