package com.vmware.vise.util.concurrent.client;

/**
 * Logs a client in and out; plugged into a {@link ClientMonitor}.
 *
 * @param <T> the client type
 */
public interface ClientAuthenticator<T> {

   void authenticate(T client) throws Exception;

   void logout(T client) throws Exception;
}
