package com.vmware.vise.util.concurrent;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs each task that a pool rejects, then hands it to another handler.
 */
public class LoggingRejectedExecutionHandler implements RejectedExecutionHandler {

   private static final Log _logger = LogFactory.getLog(LoggingRejectedExecutionHandler.class);

   private final RejectedExecutionHandler _delegate;

   private final String _poolName;

   /**
    * @param delegate the handler that deals with the rejected tasks
    * @param poolName the pool name shown in the log
    */
   public LoggingRejectedExecutionHandler(RejectedExecutionHandler delegate, String poolName) {
      if (delegate == null) {
         throw new IllegalArgumentException("The delegate handler should not be null.");
      }
      _delegate = delegate;
      _poolName = poolName;
   }

   @Override
   public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
      _logger.warn("Thread pool " + _poolName + " rejected a task (pool size: "
            + executor.getPoolSize() + ", active: " + executor.getActiveCount()
            + ", queued: " + executor.getQueue().size() + "): " + task);
      _delegate.rejectedExecution(task, executor);
   }
}
