package com.vmware.vise.security;

/**
 * A service that is told when a client (the browser client that may use several HTTP sessions)
 * logs out. Implementations are found through the service registry by the name of this
 * interface.
 */
public interface ClientSessionEndListener {
   /**
    * @param clientId the client id of the client that logs out
    */
   public void sessionEnded(String clientId);
}
