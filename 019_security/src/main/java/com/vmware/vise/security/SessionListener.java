package com.vmware.vise.security;

import com.vmware.vise.util.session.SessionUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the live HTTP sessions (a listener of the web application). When the last session of a
 * logged-in client ends without a logout (time-out), the client is logged out through the
 * authentication provider that logged it in. A logout ends the other HTTP sessions of the client.
 */
public class SessionListener implements HttpSessionListener {
   private static final Log _logger = LogFactory.getLog(SessionListener.class);

   private static final ConcurrentMap<String, HttpSession> _sessions =
         new ConcurrentHashMap<String, HttpSession>();

   @Override
   public void sessionCreated(HttpSessionEvent event) {
      HttpSession session = event.getSession();
      _sessions.put(session.getId(), session);
   }

   @Override
   public void sessionDestroyed(HttpSessionEvent event) {
      HttpSession session = event.getSession();
      _sessions.remove(session.getId());
      String clientId = SessionUtil.getClientId(session);
      if (clientId == null || hasOtherSessions(clientId, session)) {
         return;
      }
      DefaultAuthenticationProviderInternal provider = Utils.getAuthenticationProvider(session);
      if (provider == null) {
         return;
      }
      _logger.info("Session ended without logout, logging out "
            + SessionUtil.getSessionInfo(session));
      provider.logout(session);
   }

   /**
    * Invalidates the other HTTP sessions of the logged-out client; the given session is left to
    * the caller (the logout handlers or the container that ends it).
    *
    * @param clientId the client id of the client that logged out
    * @param httpSession the session the logout came through
    * @param hashedSessionId its hashed id, for logs
    */
   static void invalidate(String clientId, HttpSession httpSession, String hashedSessionId) {
      for (HttpSession session : _sessions.values()) {
         if (session == httpSession || !clientId.equals(clientIdOf(session))) {
            continue;
         }
         _logger.info("Invalidating " + SessionUtil.getSessionInfo(session)
               + " after the logout through session " + hashedSessionId);
         try {
            session.invalidate();
         } catch (IllegalStateException e) {
            // already invalidated
         }
         _sessions.remove(session.getId(), session);
      }
   }

   private static boolean hasOtherSessions(String clientId, HttpSession session) {
      for (HttpSession other : _sessions.values()) {
         if (other != session && clientId.equals(clientIdOf(other))) {
            return true;
         }
      }
      return false;
   }

   private static String clientIdOf(HttpSession session) {
      try {
         return SessionUtil.getClientId(session);
      } catch (RuntimeException e) {
         // invalidated meanwhile
         return null;
      }
   }
}
