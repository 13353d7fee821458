/*
 * Keeps each web user's vAPI session id in that user's web session data and keeps a reverse map
 * from session id to client id, used by getClientId on the authenticator. Locks come from the web
 * session monitor, and SAML contexts are built from the client's SSO token and the SSO service's
 * HoK private key. SessionId wraps a char[] so that arrays with equal contents are treated as the
 * same map key.
 */
package com.vmware.vise.vim.vapi;

import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.security.sso.SsoService;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.Validate;

public class WebUserVapiSessionProvider implements VapiSessionProvider {

   /**
    * Gives a raw char[] value-based equality and hashing for use as a map key, where a plain array
    * would be compared by identity.
    */
   private static class SessionId {
      public static SessionId valueOf(char[] sessionId) {
         Validate.notNull(sessionId);

         return new SessionId(sessionId);
      }

      private final int _hash;
      private final char[] _rawSessionId;

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (obj instanceof SessionId) {
            SessionId other = (SessionId) obj;
            return Arrays.equals(_rawSessionId, other._rawSessionId);
         } else {
            return false;
         }
      }

      @Override
      public int hashCode() {
         return _hash;
      }

      private SessionId(char[] rawSessionId) {
         // The array is kept as passed, and the hash is computed from its contents in the
         // constructor.
         this._rawSessionId = rawSessionId;

         int computedHash = 0;
         for (char c : _rawSessionId) {
            // Uses the same 31-based formula as String.hashCode. For example, the chars 'a' (97)
            // and 'b' (98) give 31*97+98 = 3105.
            computedHash = 31 * computedHash + c;
         }
         this._hash = computedHash;
      }
   }

   private final String _sessionStoreKey;
   /**
    * Reverse index from session id to client id; filled by storeSession and emptied by
    * clearSession and clearAllSessions.
    */
   private final ConcurrentHashMap<SessionId, String> _sessionToClientIdMap =
         new ConcurrentHashMap<SessionId, String>();
   private final SsoService _ssoService;

   public WebUserVapiSessionProvider(
         SsoService ssoService) {
      Validate.notNull(ssoService);

      // provides the HoK private key for building the SAML security context
      // for accessing the vapi endpoint
      this._ssoService = ssoService;

      // Each provider instance uses its own random key, so two instances never read each other's
      // entry in the same web session.
      this._sessionStoreKey = String.format("session_id:%s", UUID.randomUUID()
            .toString());
   }

   @Override
   public boolean logoutRequired() {
      return true;
   }

   @Override
   public boolean isUserLoggedIn(String clientId) {
      return SessionUtil.getData(_sessionStoreKey, clientId) != null;
   }

   @Override
   public ExecutionContext.SecurityContext createSamlSecurityContext(String clientId) {
      Validate.notNull(clientId, "Attempting to create security context for "
            + "web user with no clientId");

      return SecurityContextFactory.createSamlSecurityContext(
            AuthSessionUtil.getSsoToken(clientId),
            _ssoService.getHokPrivateKey());
   }

   @Override
   public char[] sessionId(String clientId) {
      Validate.notNull(clientId);

      return (char[]) SessionUtil.getData(_sessionStoreKey,
            clientId);
   }

   @Override
   public void storeSession(String clientId, char[] sessionId) {
      Validate.notNull(clientId, "Storing vAPI session in web session requires"
            + " a valid clientId.");
      Validate.notNull(sessionId, "vAPI session cannot be null.");

      SessionUtil.setData(_sessionStoreKey, sessionId, clientId);
      // Both stores are updated, so clientBySessionId can resolve this session during a later
      // retry.
      _sessionToClientIdMap.put(SessionId.valueOf(sessionId), clientId);
   }

   @Override
   public void clearSession(String clientId) {
      // The session being removed is returned by removeData, which is how its reverse mapping is
      // found.
      char[] sessionId = (char[]) SessionUtil.removeData(_sessionStoreKey, clientId);
      if (sessionId != null) {
         _sessionToClientIdMap.remove(SessionId.valueOf(sessionId));
      }
   }

   @Override
   public void clearAllSessions(String clientId) {
      // Removes the web-session data and the reverse mappings only for the given clientId.
      SessionUtil.removeData(_sessionStoreKey, clientId);
      // Removes every reverse entry that points to this client, including older session ids that
      // are no longer stored in the web session.
      _sessionToClientIdMap.values().removeAll(Collections.singleton(clientId));
   }

   @Override
   public Object sessionMonitor(String clientId) {
      Validate.notNull(clientId);

      return SessionUtil.getSessionMonitor(clientId);
   }

   @Override
   public String clientBySessionId(char[] sessionId) {
      // Fails with UnexpectedVapiSessionToken when the id was never stored or has already been
      // cleared; it never returns null.
      String clientId = this._sessionToClientIdMap.get(SessionId.valueOf(sessionId));
      if (clientId == null) {
         throw new UnexpectedVapiSessionToken(sessionId);
      } else {
         return clientId;
      }
   }

   @Override
   public boolean isValidClientId(String clientId) {
      // Any non-null id is accepted.
      return clientId != null;
   }
}
