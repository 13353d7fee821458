package com.vmware.vise.vim.vapi;

import com.vmware.vapi.core.ExecutionContext;

/**
 * Keeps the vAPI sessions of the clients of one endpoint, keyed by client id.
 */
public interface VapiSessionProvider {

   /** Whether the sessions must be logged out on the endpoint when a user session ends. */
   boolean logoutRequired();

   /** Whether the given client is logged in. */
   boolean isUserLoggedIn(String clientId);

   /** SAML security context with which a session of the given client is created. */
   ExecutionContext.SecurityContext createSamlSecurityContext(String clientId);

   /** The session id of the given client, null if it has none. */
   char[] sessionId(String clientId);

   /** Stores the session id of the given client. */
   void storeSession(String clientId, char[] sessionId);

   /** Drops the session of the given client. */
   void clearSession(String clientId);

   /** Drops all sessions. */
   void clearAllSessions(String clientId);

   /** The object on which the session of the given client is created under lock. */
   Object sessionMonitor(String clientId);

   /** The client to which a session id belongs. */
   String clientBySessionId(char[] sessionId);

   /** Whether the given client id can hold a session here. */
   boolean isValidClientId(String clientId);
}
