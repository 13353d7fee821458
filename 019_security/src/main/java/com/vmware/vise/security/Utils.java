/*
 * Keeps one DefaultAuthenticationProviderInternal per HTTP session as session data through
 * SessionUtil. All three methods use the same key, so a provider stored by
 * setAuthenticationProvider is what the get and remove methods later return for that session.
 */
package com.vmware.vise.security;

import com.vmware.vise.util.session.SessionUtil;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class Utils {
   /**
    * Built from the provider class name so every method here reads and writes the same session
    * entry.
    */
   private static final String AUTH_PROVIDER_KEY =
         DefaultAuthenticationProviderInternal.class.getName() + "_KEY";

   private static final Log _logger = LogFactory.getLog(Utils.class);

   static DefaultAuthenticationProviderInternal getAuthenticationProvider(
         HttpSession session) {
      return (DefaultAuthenticationProviderInternal)
            SessionUtil.getData(AUTH_PROVIDER_KEY, session);
   }

   static void setAuthenticationProvider(
         DefaultAuthenticationProviderInternal authProvider,
         HttpSession session) {
      // A null provider is refused before anything is stored. The hashed session id is logged and
      // the caller gets IllegalArgumentException.
      if (authProvider == null) {
         String sessionString = SessionUtil.getHashedSessionId(session);
         _logger.error("authProvider is null for session: " + sessionString);
         throw new IllegalArgumentException("authProvider");
      }

      // The guard skips hashing the session id when debug output is off.
      if (_logger.isDebugEnabled()) {
         String sessionString = SessionUtil.getHashedSessionId(session);
         _logger.debug("Utils - Setting authentication provider for session: "
               + sessionString);
      }

      SessionUtil.setData(AUTH_PROVIDER_KEY, authProvider, session);
   }

   /**
    * Returns whatever SessionUtil.removeData hands back for the key, cast to the provider type.
    */
   static DefaultAuthenticationProviderInternal removeAuthenticationProvider(
         HttpSession session) {
      return (DefaultAuthenticationProviderInternal)
            SessionUtil.removeData(AUTH_PROVIDER_KEY, session);
   }
}
