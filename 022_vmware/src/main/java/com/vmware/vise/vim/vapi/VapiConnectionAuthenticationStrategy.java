package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.core.ExecutionContext;

import javax.servlet.http.HttpSessionEvent;

/**
 * How the calls of one vAPI connection are authenticated: builds the security context of a
 * client and keeps whatever state (tokens, sessions) that needs.
 */
public interface VapiConnectionAuthenticationStrategy {

   /** Called when a user session starts. */
   void onUserSessionStarted(HttpSessionEvent event);

   /** Called when a user session ends; releases the client's state on the endpoint. */
   void onUserSessionEnded(HttpSessionEvent event, StubFactory stubFactory);

   /** Security context for the calls of the given client, null if none can be made. */
   ExecutionContext.SecurityContext createSecurityContext(String clientId,
         StubFactory stubFactory);

   /** Drops the state kept for the given client. */
   void clearState(String clientId);

   /** Drops the state kept for all clients. */
   void clearAllState();

   /** The client to which a security context made here belongs. */
   String getClientId(ExecutionContext.SecurityContext securityContext);

   /** Whether calls of the given client can be authenticated here. */
   boolean isSupportedClientId(String clientId);
}
