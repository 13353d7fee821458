// Stands in for the management server's client binding (outside code): how a request is signed.
package com.vmware.vim.vmomi.core.security;

import java.security.PrivateKey;

import com.vmware.vim.sso.client.SamlToken;

/**
 * The token and key a request is signed with.
 */
public interface SignInfo {
   PrivateKey getSignerPrivateKey();

   SamlToken getSamlToken();

   int getMessageValidity();
}
