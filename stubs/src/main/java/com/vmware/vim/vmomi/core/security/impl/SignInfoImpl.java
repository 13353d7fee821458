// Stands in for the management server's client binding (outside code): how a request is signed.
package com.vmware.vim.vmomi.core.security.impl;

import java.security.PrivateKey;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.security.SignInfo;

/**
 * A token and its holder's key; signed messages are valid for ten minutes.
 */
public class SignInfoImpl implements SignInfo {
   private final PrivateKey _privateKey;
   private final SamlToken _samlToken;

   public SignInfoImpl(PrivateKey privateKey, SamlToken samlToken) {
      _privateKey = privateKey;
      _samlToken = samlToken;
   }

   @Override
   public PrivateKey getSignerPrivateKey() {
      return _privateKey;
   }

   @Override
   public SamlToken getSamlToken() {
      return _samlToken;
   }

   @Override
   public int getMessageValidity() {
      return 600000;
   }
}
