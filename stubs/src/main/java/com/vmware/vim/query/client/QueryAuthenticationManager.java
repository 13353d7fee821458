/*
 * Stand-in for the inventory-service query client library (com.vmware.vim.query.client, outside
 * code that is not published): the login of a client.
 */
package com.vmware.vim.query.client;

import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public interface QueryAuthenticationManager {

   /**
    * Logs in with a holder-of-key SAML token; the private key is the token holder's.
    */
   void loginBySamlToken(SamlToken token, PrivateKey privateKey) throws ClientException;

   void logout() throws ClientException;
}
