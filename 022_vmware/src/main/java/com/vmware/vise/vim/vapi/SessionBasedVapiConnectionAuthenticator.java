/*
 * Logs in and out of a vAPI endpoint and keeps one vAPI session per client, using a
 * VapiSessionProvider to store session ids and to supply a lock for each client.
 * createSecurityContext is the entry point: under the client's lock it reuses the stored session
 * id, or calls login, which invokes the session manager's login operation with a SAML context and
 * stores the returned id. When a web session ends, clear removes the stored id under the same lock
 * and returns it, and logout then sends an asynchronous logout carrying that id. Login and logout
 * both run with this class's class loader as the thread context class loader.
 */
package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.std.Progress;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vise.util.session.SessionUtil;

import java.lang.reflect.Method;
import java.net.URI;

import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionBasedVapiConnectionAuthenticator
      implements VapiConnectionAuthenticationStrategy {

   private static final Log _logger =
      LogFactory.getLog(SessionBasedVapiConnectionAuthenticator.class);

   /**
    * Bindings interface for which login and logout stubs are created; the two operation names
    * below are looked up on that stub by reflection.
    */
   private final Class<? extends Service> _sessionManagerType;
   /**
    * Name of a public no-argument method on the session manager stub whose return value is cast to
    * char[] as the new session id.
    */
   private final String _sessionManagerLoginOperation;
   /**
    * Name of a public method on the session manager stub that takes a single AsyncCallback
    * argument.
    */
   private final String _sessionManagerLogoutOperation;
   /**
    * Holds the stored session id and the lock object for each client, and decides which client ids
    * are accepted.
    */
   private final VapiSessionProvider _sessionProvider;
   private final URI _endpointUrl;

   public SessionBasedVapiConnectionAuthenticator(
      Class<? extends Service> sessionManagerType,
      String sessionManagerLoginMethod, String sessionManagerLogoutMethod,
      VapiSessionProvider sessionProvider, URI endPointUrl) {
      Validate.notNull(sessionManagerType);
      Validate.notNull(sessionManagerLoginMethod);
      Validate.notNull(sessionManagerLogoutMethod);
      Validate.notNull(sessionProvider);
      Validate.notNull(endPointUrl);

      _sessionManagerType = sessionManagerType;
      _sessionManagerLoginOperation = sessionManagerLoginMethod;
      _sessionManagerLogoutOperation = sessionManagerLogoutMethod;
      _sessionProvider = sessionProvider;
      _endpointUrl = endPointUrl;
   }

   @Override
   public void onUserSessionStarted(HttpSessionEvent event) {
      // do nothing
   }

   /**
    * Clients without an id are only logged, because there is no stored session to look up.
    */
   @Override
   public void onUserSessionEnded(HttpSessionEvent event,
      StubFactory stubFactory) {
      String clientId = SessionUtil.getClientId(event.getSession());
      if (clientId == null) {
         _logger.warn("Session ended, but was associated with no clientId.");
         return;
      }

      // The stored id is removed first and logged out afterwards, so the lock is not held while
      // the logout request is sent.
      char[] sessionId = clear(clientId);
      if (sessionId != null) {
         logout(sessionId, stubFactory);
      }
   }

   /**
    * Called only from createSecurityContext, inside the client's lock. Any failure (stub creation,
    * a missing method, or an exception thrown by the login operation) is logged and rethrown
    * wrapped in a RuntimeException.
    */
   private char[] login(String clientId, StubFactory stubFactory) {
      Validate.isTrue(isSupportedClientId(clientId));

      // Run the login with the class loader of this class as the thread
      // context class loader, since the stub implementation may rely on it.
      ClassLoader cl = SessionBasedVapiConnectionAuthenticator.class
         .getClassLoader();
      ClassLoader ctxtClassLoader = Thread.currentThread()
         .getContextClassLoader();
      char[] newSession = null;
      try {
         Thread.currentThread().setContextClassLoader(cl);
         ExecutionContext.SecurityContext sec = _sessionProvider
            .createSamlSecurityContext(clientId);

         StubConfiguration stubCfg = new StubConfiguration();
         stubCfg.setSecurityContext(sec);
         Service loginStub = stubFactory.createStub(_sessionManagerType,
            stubCfg);
         // The session manager login is performed with the SAML security
         // context of the client
         Method loginMethod = loginStub.getClass().getMethod(
            _sessionManagerLoginOperation);
         newSession = (char[]) loginMethod.invoke(loginStub);
      } catch (Exception e) {
         String msg = String.format("Logging in to service '%s' failed.",
            _endpointUrl.toString());
         _logger.error(msg, e);
         throw new RuntimeException(e);
      } finally {
         // Runs on both success and failure, so the caller's thread keeps its own context class
         // loader.
         Thread.currentThread().setContextClassLoader(ctxtClassLoader);
      }

      return newSession;
   }

   /**
    * Failures are logged and not thrown, so ending a web session never fails because of the
    * endpoint.
    */
   private void logout(char[] sessionId, StubFactory stubFactory) {
      // Run the logout with the class loader of this class as the thread
      // context class loader, since the stub implementation may rely on it.
      ClassLoader cl = SessionBasedVapiConnectionAuthenticator.class
         .getClassLoader();
      ClassLoader ctxtClassLoader = Thread.currentThread()
         .getContextClassLoader();
      try {
         Thread.currentThread().setContextClassLoader(cl);
         StubConfiguration stubCfg = new StubConfiguration();

         // The logout must carry the session being ended, so this stub uses a session security
         // context instead of the SAML context used for login.
         stubCfg.setSecurityContext(
            SecurityContextFactory.createSessionSecurityContext(sessionId));

         Service logoutStub = stubFactory.createStub(_sessionManagerType,
            stubCfg);

         Method logoutMethod = logoutStub.getClass().getMethod(
            _sessionManagerLogoutOperation, AsyncCallback.class);
         // The logout result arrives later through LogoutCallback. Only errors thrown while
         // invoking are caught here.
         logoutMethod.invoke(logoutStub, new LogoutCallback());

      } catch (Exception e) {
         String msg = String.format("Logging out from service '%s' failed.",
            _endpointUrl.toString());
         _logger.error(msg, e);
         return;
      } finally {
         Thread.currentThread().setContextClassLoader(ctxtClassLoader);
      }
   }

   @Override
   public void clearState(String clientId) {
      if (!isSupportedClientId(clientId)) {
         // no state is kept for unsupported clients
         return;
      }
      clear(clientId);
   }

   @Override
   public void clearAllState() {
      // The null client id is passed on unchanged; what it clears depends on the provider.
      _sessionProvider.clearAllSessions(null);
   }

   /**
    * Returns the session id that was stored, or null when there was none, so onUserSessionEnded
    * can tell whether a logout is needed.
    */
   private char[] clear(String clientId) {
      Validate.isTrue(isSupportedClientId(clientId));

      synchronized(_sessionProvider.sessionMonitor(clientId)) {
         // retrieve the current session before clearing it so that the
         // caller can log it out at the endpoint
         char[] sessionId = _sessionProvider.sessionId(clientId);
         _sessionProvider.clearSession(clientId);
         return sessionId;
      }
   }

   /**
    * Returns null when login produced no session id, and in that case nothing is stored. Because
    * the lock is held across login, two concurrent calls for the same client produce at most one
    * login, and the second call reuses the stored id.
    */
   @Override
   public ExecutionContext.SecurityContext createSecurityContext(String clientId,
      StubFactory stubFactory) {
      Validate.isTrue(isSupportedClientId(clientId));

      char[] session;
      synchronized(_sessionProvider.sessionMonitor(clientId)) {
         char[] existingSession = _sessionProvider.sessionId(clientId);
         if (existingSession != null) {
            session = existingSession;
            return SecurityContextFactory.createSessionSecurityContext(session);
         } else {
            session = login(clientId, stubFactory);
            if (session == null) {
               // the operation that required this SecurityContext will fail
               return null;
            } else {
               _sessionProvider.storeSession(clientId, session);
               return SecurityContextFactory.createSessionSecurityContext(session);
            }
         }
      }
   }

   /**
    * Maps a session-based context back to its client through the provider. A null or non-session
    * context fails validation with IllegalArgumentException.
    */
   @Override
   public String getClientId(ExecutionContext.SecurityContext sc) {
      Validate.notNull(sc,
         "Attempting to retrieve clientId of no SecurityContext");
      Validate.isTrue(sc instanceof SessionSecurityContext,
         "Non-session security context passed to the session authenticator");

      char[] sessionId = ((SessionSecurityContext) sc).getSessionId();
      return _sessionProvider.clientBySessionId(sessionId);
   }

   @Override
   public boolean isSupportedClientId(String clientId) {
      return _sessionProvider.isValidClientId(clientId);
   }

   /**
    * Receives the outcome of the asynchronous logout; it only logs and changes no state.
    */
   private class LogoutCallback extends AsyncCallback<Void> {

      public void onProgress(Progress progress) {
         // nothing to do
      }

      @Override
      public void onResult(Void result) {
         if (_logger.isDebugEnabled()) {
            _logger.debug(
               String.format("Successfully logged out of %s.",
                  _endpointUrl.toString()));
         }
      }

      public void onError(RuntimeException e) {
         // Unauthenticated errors are logged at debug level, and all other errors at error level
         // with the endpoint URL.
         if (e instanceof Unauthenticated) {
            _logger.debug("Logging out of vAPI endpoint resulted in Unauthenticated error.",
               e);
         } else {
            _logger.error(String.format("Error logging out of %s",
               _endpointUrl.toString()), e);
         }
      }
   }
}
