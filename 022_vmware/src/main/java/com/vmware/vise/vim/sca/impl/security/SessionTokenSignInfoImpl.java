package com.vmware.vise.vim.sca.impl.security;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.security.SignInfo;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.security.sso.SsoService;

import java.security.PrivateKey;

/**
 * Implementation of {@link SignInfo} that encapsulates
 * Signing information, containing session token, private key and the message
 * validity time accepted in this implementation.
 */
public class SessionTokenSignInfoImpl implements SignInfo {


   /**
    * Validity in seconds: 60 * 10 = 600, so ten minutes, the same for every message signed with
    * this info.
    */
   public final     static int DEFAULT_MESSAGE_VALIDITY = 60 * 10;
   private final SsoService     _ssoService;
   private final String         _clientId;


   public SessionTokenSignInfoImpl(SsoService ssoService, String clientId)
   {
      super();
      this._ssoService = ssoService;
      this._clientId =  clientId;
   }

   @Override
   public SamlToken getSamlToken()
   {
      // The token is looked up by client id on each call, so this object never holds a token
      // itself.
      return AuthSessionUtil.getSsoToken(_clientId);
   }

   @Override
   public PrivateKey getSignerPrivateKey()
   {
      return _ssoService.getHokPrivateKey();
   }

   @Override
   public int getMessageValidity()
   {
      return DEFAULT_MESSAGE_VALIDITY;
   }


}
