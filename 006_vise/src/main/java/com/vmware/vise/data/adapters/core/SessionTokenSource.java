package com.vmware.vise.data.adapters.core;

import com.vmware.cis.data.internal.provider.AuthenticationTokenSource;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.security.sso.SsoService;

import java.security.PrivateKey;

/**
 * Retrieves the authentication token as follows:
 * <ol>
 * <li>If there is a SAML token in the Web client session associated with the given
 * clientId, it is returned.
 * <li>Else an {@link IllegalStateException} is thrown.
 * </ol>
 * The confirmation key is the session's token private key, or the SSO
 * service's holder-of-key private key if the session has none.
 */
public final class SessionTokenSource implements AuthenticationTokenSource {

   private final SsoService _ssoService;
   private final String _clientId;

   /**
    * Neither argument is checked here. The token is looked up per call by client id, not captured
    * at construction.
    */
   public SessionTokenSource(SsoService ssoService, String clientId) {

      this._ssoService = ssoService;
      this._clientId = clientId;
   }

   @Override
   public SamlToken getAuthenticationToken() {

      // No token for this client id throws rather than returning null.
      SamlToken result = AuthSessionUtil.getSsoToken(_clientId);
      if (result == null) {
         throw new IllegalStateException("Internal error: no SAML token present in the WebClient's session.");
      }

      return result;
   }

   @Override
   public PrivateKey getConfirmationKey() {

      // The session's own key takes precedence, and the SSO service key is used only when the
      // session has none.
      PrivateKey result = AuthSessionUtil.getSsoTokenPrivateKey(_clientId);
      if (result == null) {

         // fall back to the SSO service's holder-of-key private key

         result = _ssoService.getHokPrivateKey();

      }
      return result;
   }
}
