package com.vmware.vise.vim.vapi;

import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vise.vim.security.sso.SsoUtil;

/**
 * Keeps one vAPI session for the solution user, shared by all clients. Every clientId, null
 * included, is accepted and ignored.
 */
public class SolutionUserVapiSessionProvider
      implements VapiSessionProvider {

   /**
    * Volatile so a session stored by one thread is seen by others without locking.
    */
   private volatile char[] _sessionId = null;

   private Object _sessionMonitor = new Object();

   @Override
   public void clearAllSessions(String clientId) {
      // ignore clientId
      _sessionId = null;
   }

   @Override
   public void clearSession(String clientId) {
      // ignore clientId
      clearAllSessions(clientId);
   }

   @Override
   public ExecutionContext.SecurityContext createSamlSecurityContext(String clientId) {
      // ignore clientId
      return SecurityContextFactory.createSamlSecurityContext(
            SsoUtil.getSolutionUser().getLoggedInToken(),
            SsoUtil.getSolutionUser().getPrivateKey());
   }

   @Override
   public boolean isUserLoggedIn(String clientId) {
      // ignore clientId
      return _sessionId != null;
   }

   @Override
   public boolean logoutRequired() {
      return false;
   }

   @Override
   public char[] sessionId(String clientId) {
      // ignore clientId
      return _sessionId;
   }

   @Override
   public Object sessionMonitor(String clientId) {
      // ignore clientId
      return this._sessionMonitor;
   }

   @Override
   public void storeSession(String clientId, char[] sessionId) {
      // ignore clientId
      _sessionId = sessionId;
   }

   /**
    * Always null, so the retry policy sees a null clientId here. isValidClientId still accepts
    * that clientId.
    */
   @Override
   public String clientBySessionId(char[] sessionId) {
      // this provider does not map vapi sessions to clients
      return null;
   }

   @Override
   public boolean isValidClientId(String clientId) {
      // we don't know anything about the client, so accept it
      return true;
   }
}
