package com.vmware.vise.vim.security.sso;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The solution user of this application: its key pair and its current token.
 */
public interface SsoSolutionUser {

   /** The token of the solution user, acquired again when expired. */
   SamlToken getLoggedInToken();

   /** The private key of the solution user. */
   PrivateKey getPrivateKey();

   /** The certificate of the solution user. */
   X509Certificate getCertificate();
}
