package com.vmware.vise.vim.security.sso;

import com.vmware.vim.sso.client.GssNegotiationClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Client of the SSO token service: acquires, renews and validates SAML tokens and keeps the
 * holder-of-key pair with which the tokens are requested.
 */
public interface SsoService {

   /** The SSO server in use. */
   SsoServerInfo getServerInfo() throws Exception;

   /** The certificates with which the token service signs tokens. */
   X509Certificate[] getStsCertificates();

   /** Acquires a token by user name and password. */
   SamlToken acquireToken(String userName, String password, TokenSpec tokenSpec)
         throws SsoServiceException;

   /** Starts a GSS (Kerberos/NTLM) negotiation for a token. */
   GssNegotiationClient obtainGssNegotiationClient(TokenSpec tokenSpec)
         throws SsoServiceException;

   /** Next leg of a GSS negotiation; the token at its end. */
   SamlToken negotiateToken(GssNegotiationClient gssNegotiationClient, String challenge)
         throws SsoServiceException;

   /** Acquires a token on behalf of the holder of a delegable token. */
   SamlToken acquireTokenByToken(SamlToken delegatable, TokenSpec tokenSpec)
         throws SsoServiceException;

   /** Builds a token from its XML form. */
   SamlToken buildToken(String tokenName) throws SsoServiceException;

   /** Renews a token for the given number of seconds. */
   SamlToken renewToken(SamlToken token, long lifeSeconds) throws SsoServiceException;

   /** Whether the token service accepts the token. */
   boolean validateToken(SamlToken token) throws SsoServiceException;

   /** Private key of the holder-of-key pair. */
   PrivateKey getHokPrivateKey();

   /** Certificate of the holder-of-key pair. */
   X509Certificate getHokCertificate();

   /** Whether the token is still within its lifetime (with the clock tolerance). */
   boolean checkTokenLifetime(SamlToken token) throws InvalidTokenException;
}
