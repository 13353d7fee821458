/*
 * Stand-in for the client library of the sign-in (SSO) service (outside code; the token service runs
 * on the platform services controller, which this machine does not run). Gives the client of the token service at the configured address. No token service runs on
 * this machine: each request fails with ServerCommunicationException naming the address, as it
 * does when the service cannot be reached; validateToken checks only the token's time window.
 */
package com.vmware.vim.sso.client;

import java.util.Date;

import com.vmware.vim.sso.client.exception.ServerCommunicationException;

public final class DefaultSecurityTokenServiceFactory {

    private DefaultSecurityTokenServiceFactory() {
    }

    public static SecurityTokenService getSecurityTokenService(final SecurityTokenServiceConfig config) {
        final String url = String.valueOf(config.getConnectionConfig().getUrl());
        return new SecurityTokenService() {
            private RuntimeException unreachable() {
                return new ServerCommunicationException("Token service not reachable: " + url);
            }

            @Override
            public SamlToken acquireToken(String userName, String password, TokenSpec spec) {
                throw unreachable();
            }

            @Override
            public SamlToken acquireTokenByCertificate(TokenSpec spec) {
                throw unreachable();
            }

            @Override
            public SamlToken acquireTokenByToken(SamlToken token, TokenSpec spec) {
                throw unreachable();
            }

            @Override
            public GssNegotiationClient obtainGssNegotiationClient(TokenSpec spec) {
                throw unreachable();
            }

            @Override
            public SamlToken renewToken(SamlToken token, long durationSeconds) {
                throw unreachable();
            }

            @Override
            public boolean validateToken(SamlToken token) {
                Date now = new Date();
                return (token.getStartTime() == null || !now.before(token.getStartTime()))
                        && (token.getExpirationTime() == null || now.before(token.getExpirationTime()));
            }
        };
    }
}
