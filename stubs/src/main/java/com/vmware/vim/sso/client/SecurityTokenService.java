/*
 * Stand-in for the client library of the sign-in (SSO) service (outside code; the token service runs
 * on the platform services controller, which this machine does not run). The token service client.
 */
package com.vmware.vim.sso.client;

public interface SecurityTokenService {

    SamlToken acquireToken(String userName, String password, TokenSpec spec);

    SamlToken acquireTokenByCertificate(TokenSpec spec);

    SamlToken acquireTokenByToken(SamlToken token, TokenSpec spec);

    GssNegotiationClient obtainGssNegotiationClient(TokenSpec spec);

    SamlToken renewToken(SamlToken token, long durationSeconds);

    boolean validateToken(SamlToken token);
}
