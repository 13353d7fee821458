package com.vmware.vise.util.concurrent;

import com.vmware.vise.util.session.SessionUtil;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances allow to profile the usage of a thread pool executor.
 * Some parameters for the thread pool are logged, if it is busy.
 */
public final class ThreadPoolProfiler {

   private static final Log _logger = LogFactory.getLog(ThreadPoolProfiler.class);

   /**
    * The arguments are positional: name, core, max, pool size, active, queued, session id, client
    * id.
    */
   private static final String USAGE_FORMAT =
         "Thread pool: %1$s, Core: %2$d, Max: %3$d, Running: %4$d, Active: %5$d, Queued: %6$d  (sessionId: %7$s, clientId: %8$s)";

   private final ThreadPoolExecutor _threadPool;

   /**
    * The constructor rejects null, while the static method below silently ignores a null pool.
    */
   public ThreadPoolProfiler(ThreadPoolExecutor threadPool) {
      if (threadPool == null) {
         throw new IllegalArgumentException("Thread pool cannot be null.");
      }

      _threadPool = threadPool;
   }

   /**
    * Logs the usage of this thread pool, if busy.
    */
   public void profileThreadPoolIfBusy() {
      profileThreadPoolIfBusy(_threadPool);
   }

   public static void profileThreadPoolIfBusy(ThreadPoolExecutor threadPool) {
      // Profiling causes some additional work for locking and getting statistics,
      // so we will do it only if we will actually log the profiling data
      if (!_logger.isInfoEnabled() || (threadPool == null)) {
         return;
      }

      try {
         // Each statistic is read separately, so the logged values may not come from one
         // consistent moment.
         int objectsInQueue = threadPool.getQueue().size();
         if (objectsInQueue > 0) {

            // Log the parameters of the thread pool only if it has runnables waiting to be executed;
            // this means that it is currently executing runnables using all its core threads
            // (otherwise more threads would be created until the pool size reaches the max pool size)
            logThreadPoolUsage(
                  threadPool,
                  threadPool.getCorePoolSize(), threadPool.getMaximumPoolSize(),
                  threadPool.getPoolSize(), threadPool.getActiveCount(),
                  objectsInQueue);
         }
      } catch (Exception e) {
         _logger.error("Error while profiling thread pool", e);
      }
   }

   // ------------------------------------------------------------------------
   // Helper methods
   // ------------------------------------------------------------------------

   private static void logThreadPoolUsage(
         ThreadPoolExecutor threadPool,
         int corePoolSize, int maxPoolSize,
         int currentRunningThreads, int activeThreads,
         int objectsQueued) {
      ThreadFactory threadFactory = threadPool.getThreadFactory();
      // Pools built with any other ThreadFactory are logged under this name.
      String poolName = "unknown";
      if (threadFactory instanceof WorkerThreadFactory) {
         WorkerThreadFactory viseWorkerFactory = (WorkerThreadFactory) threadFactory;
         poolName = viseWorkerFactory.getPoolName();
      }

      String sessionId = SessionUtil.getHashedSessionId();
      String clientId = SessionUtil.getHashedClientId();
      String message =
            String.format(ThreadPoolProfiler.USAGE_FORMAT,
                  poolName, corePoolSize, maxPoolSize, currentRunningThreads,
                  activeThreads, objectsQueued,
                  sessionId, clientId);

      _logger.info(message);
   }
}
