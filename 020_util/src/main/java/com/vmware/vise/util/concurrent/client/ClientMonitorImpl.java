package com.vmware.vise.util.concurrent.client;

import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.concurrent.BlockingCounter;
import com.vmware.vise.util.concurrent.BlockingUtil;
import com.vmware.vise.util.concurrent.TaskContainer;
import com.vmware.vise.util.concurrent.TaskContainerImpl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a wrapper to ensure that a client is properly authenticated and logged out
 * during the object's shutdown sequence.<br><br>
 *
 * This wrapper manages a single client in it's entire lifecycle:
 * creating (authenticating) client, giving access to the client (including waiting
 * for client authentication when appropriate) and exposing method to cleanup logouts.<br><br>
 *
 * The authenticating of clients (using {@link ClientAuthenticator}) and cleanup of
 * logouts (closing client) is required to be implemented by a plugged-in ClientAuthenticator.<br><br>
 *
 * ClientMonitor provides the following guarantees:
 * <ul>
 *   <li>client gets logged in before being accessed</li>
 *   <li>calls to a client get blocked until client is authenticated</li>
 *   <li>each client access must be paired with a matching {@code releaseClient()} call</li>
 *   <li>client is logged out only after all clients are released or the wait for them times out</li>
 *   <li>client gets logged out on shutdown</li>
 * </ul>
 *
 */
public final class ClientMonitorImpl<T> implements ClientMonitor<T> {

   private static final Log _logger = LogFactory.getLog(ClientMonitorImpl.class);

   private static final TimeUnit LOGOUT_WAIT_TIME_UNIT = TimeUnit.MINUTES;

   private static final long LOGOUT_WAIT_TIME = 2;

   private static final TimeUnit LOGIN_WAIT_TIME_UNIT = TimeUnit.MINUTES;

   private static final long LOGIN_WAIT_TIME = 2;

   /**
    * Volatile because shutdown() sets it to null while other threads read it in checkoutClient()
    * and releaseClient().
    */
   private volatile T _client;

   private final ClientAuthenticator<T> _clientAuthenticator;

   /**
    * Acts as counted latch.  This latch must allow both blocking and non-blocking calls.
    */
   private final BlockingCounter _activeClients = new BlockingCounter();

   /**
    * Used to ensure at most one login task is running.
    */
   private final TaskContainer<Void> _authenticationTask = new TaskContainerImpl<Void>();

   public ClientMonitorImpl(T clientObj, ClientAuthenticator<T> clientAuthenticator)
         throws Exception {
      ValidationUtil.paramsNotNull(clientObj, clientAuthenticator);
      _client = clientObj;
      _clientAuthenticator = clientAuthenticator;
   }

   /* (non-Javadoc)
    * @see com.vmware.vise.util.concurrent.client.ClientMonitor#authenticate()
    */
   @Override
   public void authenticate() throws Exception {
      if (isShutdown()) {
         throw new IllegalStateException("Shutdown already initiated.");
      }

      // The login runs on the calling thread, not on an executor.
      Callable<Void> loginTask = getCallableLoginTask(_client,
         _clientAuthenticator);
      FutureTask<Void> futureTask = new FutureTask<Void>(loginTask);

      // If our task got the slot in the task container, run it here;
      // otherwise wait for the task that is already running.
      Future<Void> authTaskSlot = _authenticationTask.setRunningTask(futureTask);

      // This compares identity: only the caller whose task won the slot runs it. Others wait for
      // it, up to 2 minutes, and receive its exception.
      if (futureTask == authTaskSlot) {
         futureTask.run();
         // FutureTask.run() stores a login exception in the future instead of throwing it, so this
         // line is always reached.
         _authenticationTask.setCompletedTask(futureTask);
         waitForTask(futureTask);
      } else {
         waitForTask(authTaskSlot);
      }
   }

   /* (non-Javadoc)
    * @see com.vmware.vise.util.concurrent.client.ClientMonitor#checkoutClient()
    */
   @Override
   public T checkoutClient() throws Exception {
      // check the shutdown state with increment
      if (!_activeClients.increment()) {
         throw new IllegalStateException("The monitor has been shutdown.");
      }

      // Stays null if waitForLogin() throws or shutdown() has already cleared _client. The count
      // is then returned so shutdown is not held up. After shutdown, callers may get null, which
      // releaseClient(null) accepts without changing the count.
      T checkedoutClient = null;
      try {
         waitForLogin();
         checkedoutClient = _client;
      } finally {
         if (checkedoutClient == null) {
            _activeClients.decrement();
         }
      }
      return checkedoutClient;
   }

   /* (non-Javadoc)
    * @see com.vmware.vise.util.concurrent.client.ClientMonitor#releaseClient(T)
    */
   @Override
   public void releaseClient(final T client) {
      if (client == null) {
         // releasing a null client is OK, do not alter state
         return;
      }
      // This compares identity. After shutdown _client is null, so every non-null client is
      // rejected.
      if (client != _client) {
         throw new IllegalArgumentException(
            "Attempting to release client not held by this monitor.");
      }
      // defensive check to make sure the counter stays balanced
      if (!_activeClients.decrement()) {
         throw new IllegalStateException("Unbalanced call to release client.");
      }
   }

   /* (non-Javadoc)
    * @see com.vmware.vise.util.concurrent.client.ClientMonitor#shutdown()
    */
   @Override
   public void shutdown() throws Exception {
      try {
         // Waits up to 2 minutes for outstanding checkouts. On timeout the logout still happens
         // while clients may be in use.
         boolean shutdownCompletedOnTime =
            _activeClients.blockUntilEmpty(LOGOUT_WAIT_TIME, LOGOUT_WAIT_TIME_UNIT);
         if (!shutdownCompletedOnTime) {
            _logger.warn("Timed out before all clients released.");
         }
      } catch (Exception e) {
         // blockUntilEmpty() has blocking operations that may throw exceptions
         _logger.warn("Error waiting for clients to be released. Shutdown proceeding anyway", e);
      }

      try {
         // Waits for any login in progress so the logout does not overlap authentication. A login
         // failure is logged and the logout still happens.
         waitForLogin();
      } catch (Exception e) {
         _logger.warn("Authentication error during shutdown. Proceeding with shutdown anyway", e);
      }
      // Called even if authenticate() was never invoked.
      _clientAuthenticator.logout(_client);
      // After this, checkoutClient() returns null and releaseClient() rejects every non-null
      // client.
      _client = null;
   }

   // ------------------------------------------------------------------------
   // Helper methods
   // ------------------------------------------------------------------------

   private void waitForLogin() throws Exception {
      // Leverage the task container to avoid wait/notify complexity, having the last login
      // task would be enough to check if the authentication has been completed.
      Future<Void> activeAuthenticationTask = _authenticationTask.getLatestTask();
      // If no login was ever started, there is nothing to wait for, and checkoutClient() hands out
      // the client without authentication.
      if (activeAuthenticationTask == null) {
         _logger.info("Monitor never authenticated.");
         return;
      }

      waitForTask(activeAuthenticationTask);
   }

   private static void waitForTask(Future<Void> authenticationTask) throws Exception {
      try {
         BlockingUtil.get(authenticationTask, LOGIN_WAIT_TIME, LOGIN_WAIT_TIME_UNIT);
      } catch (TimeoutException e) {
         _logger.error("Timeout while logging into client", e);
         throw e;
      } catch (ExecutionException e) {
         // Error thrown during authentication
         _logger.error("Exception while logging in", e.getCause());
         // Propagate the original exception rather than the wrapper
         if (e.getCause() instanceof Exception) {
            // Only Exception causes are unwrapped. An Error cause stays inside the
            // ExecutionException.
            throw (Exception) e.getCause();
         }
         throw e;
      }
   }

   /**
    * Captures the client current when authenticate() is called, not when the task runs.
    */
   private Callable<Void> getCallableLoginTask(final T client,
         final ClientAuthenticator<T> clientAuthenticator) {
      return new Callable<Void>() {
         @Override
         public Void call() throws Exception {
            clientAuthenticator.authenticate(client);
            return null;
         }
      };
   }

   /**
    * Shutdown state lives in the counter, so it stays consistent with the increment check in
    * checkoutClient().
    */
   private boolean isShutdown() {
      return _activeClients.isShutdown();
   }
}
