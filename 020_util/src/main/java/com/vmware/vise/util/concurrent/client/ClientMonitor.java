package com.vmware.vise.util.concurrent.client;

/**
 * Guards one client through its life: login, shared use, and logout on
 * shutdown.
 *
 * @param <T> the client type
 */
public interface ClientMonitor<T> {

   /**
    * Logs the client in; waits for a login already in progress instead of
    * starting another.
    */
   void authenticate() throws Exception;

   /**
    * Waits for the login and hands out the client. Each call must be paired
    * with {@link #releaseClient(Object)}.
    */
   T checkoutClient() throws Exception;

   void releaseClient(T client);

   /**
    * Waits for the clients handed out to be released, then logs the client out.
    */
   void shutdown() throws Exception;
}
