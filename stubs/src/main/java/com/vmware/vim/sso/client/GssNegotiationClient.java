/*
 * Stand-in for the client library of the sign-in (SSO) service (outside code; the token service runs
 * on the platform services controller, which this machine does not run). One Kerberos/NTLM negotiation with the token service.
 */
package com.vmware.vim.sso.client;

public interface GssNegotiationClient {

    GssNegotiationResult negotiateToken(byte[] leg);

    /** The next leg of the negotiation, or the token at its end. */
    interface GssNegotiationResult {
        byte[] getLeg();

        SamlToken getToken();
    }
}
