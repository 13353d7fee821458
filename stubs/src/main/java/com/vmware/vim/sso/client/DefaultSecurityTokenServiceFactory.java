/*
 * Stand-in for the client library of the sign-in (SSO) service (outside code) and for the token
 * service itself (the sign-in server, which this machine does not run). The token service issues
 * SAML assertions for the users of a properties file, one "user@domain=password" a line, named by
 * the system property sso.users.file (default stubs/data/sso/users.properties), and refuses other
 * names and passwords. An assertion carries its ID, subject, validity (now to now + the requested
 * lifetime), delegation and renewal restrictions and confirmation method (holder-of-key when the
 * client has a key); it is not signed. validateToken checks only the token's time window.
 */
package com.vmware.vim.sso.client;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

public final class DefaultSecurityTokenServiceFactory {

    private DefaultSecurityTokenServiceFactory() {
    }

    public static SecurityTokenService getSecurityTokenService(final SecurityTokenServiceConfig config) {
        return new SecurityTokenService() {
            @Override
            public SamlToken acquireToken(String userName, String password, TokenSpec spec) {
                String expected = users().getProperty(String.valueOf(userName));
                if (expected == null || !expected.equals(password)) {
                    throw new TokenRequestRejectedException("Invalid user name or password: " + userName);
                }
                return issue(userName, spec);
            }

            @Override
            public SamlToken acquireTokenByCertificate(TokenSpec spec) {
                if (config.getHolderOfKeyConfig() == null || config.getHolderOfKeyConfig().getCertificate() == null) {
                    throw new TokenRequestRejectedException("No certificate to sign the request with");
                }
                return issue(config.getHolderOfKeyConfig().getCertificate().getSubjectX500Principal().getName(), spec);
            }

            @Override
            public SamlToken acquireTokenByToken(SamlToken token, TokenSpec spec) {
                if (!validateToken(token)) {
                    throw new InvalidTokenException("The token is expired or not yet valid: " + token.getId());
                }
                return issue(token.getSubject().toString(), spec);
            }

            @Override
            public GssNegotiationClient obtainGssNegotiationClient(TokenSpec spec) {
                throw new ServerCommunicationException("The token service offers no GSS negotiation");
            }

            @Override
            public SamlToken renewToken(SamlToken token, long durationSeconds) {
                if (!token.isRenewable()) {
                    throw new TokenRequestRejectedException("The token is not renewable: " + token.getId());
                }
                return acquireTokenByToken(token, new TokenSpec.Builder(durationSeconds).renewable(true)
                        .delegationSpec(new TokenSpec.DelegationSpec(token.isDelegable())).createTokenSpec());
            }

            @Override
            public boolean validateToken(SamlToken token) {
                Date now = new Date();
                return (token.getStartTime() == null || !now.before(token.getStartTime()))
                        && (token.getExpirationTime() == null || now.before(token.getExpirationTime()));
            }

            private SamlToken issue(String subject, TokenSpec spec) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                long now = System.currentTimeMillis();
                String method = config.getHolderOfKeyConfig() != null ? "holder-of-key" : "bearer";
                String xml = "<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_"
                        + UUID.randomUUID() + "\" Version=\"2.0\"><saml2:Subject><saml2:NameID>"
                        + subject.replace("&", "&amp;").replace("<", "&lt;") + "</saml2:NameID>"
                        + "<saml2:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:" + method
                        + "\"/></saml2:Subject><saml2:Conditions NotBefore=\"" + format.format(new Date(now))
                        + "\" NotOnOrAfter=\"" + format.format(new Date(now + spec.getTokenLifetime() * 1000)) + "\">"
                        + (spec.getDelegationSpec() != null && spec.getDelegationSpec().isDelegable()
                                ? "<saml2:ProxyRestriction/>" : "")
                        + (spec.isRenewable() ? "<saml2:RenewRestriction/>" : "")
                        + "</saml2:Conditions></saml2:Assertion>";
                return DefaultTokenFactory.createToken(xml, config.getTrustedRootCertificates());
            }
        };
    }

    private static Properties users() {
        Properties users = new Properties();
        String file = System.getProperty("sso.users.file", "stubs/data/sso/users.properties");
        try (InputStream in = new FileInputStream(file)) {
            users.load(in);
        } catch (Exception e) {
            throw new ServerCommunicationException("The token service cannot read its users file " + file, e);
        }
        return users;
    }
}
