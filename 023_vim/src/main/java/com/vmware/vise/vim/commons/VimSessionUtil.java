package com.vmware.vise.vim.commons;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.session.SessionUtil;

import javax.servlet.http.HttpSession;

public class VimSessionUtil extends SessionUtil {

   /**
    * Constants for user session
    */
   public static final String SSO_TOKEN = "SSO_TOKEN";
   private static Boolean _isHostClient = null;

   /**
    * Gets the SSO SAML bearer token.
    */
   public static SamlToken getSsoToken() {
      // The cast selects the HttpSession overload rather than the String one, which would be
      // ambiguous for a bare null.
      return VimSessionUtil.getSsoToken((HttpSession) null);
   }

   /**
    * Gets the SSO SAML bearer token.
    *
    * @param session
    */
   public static SamlToken getSsoToken(HttpSession session) {
      // Throws ClassCastException if something other than a SamlToken is stored under SSO_TOKEN.
      return (SamlToken) VimSessionUtil.getData(SSO_TOKEN, session);
   }

   /**
    * Gets the SSO SAML bearer token based on the Http session Id.
    *
    * @param sessionId httpSessionId
    */
   public static SamlToken getSsoToken(String sessionId) {
      return (SamlToken) VimSessionUtil.getData(SSO_TOKEN, sessionId);
   }

   public static boolean isHostClient() {
      // An unset value reads as false.
      return (_isHostClient != null) ? _isHostClient : false;
   }
}
