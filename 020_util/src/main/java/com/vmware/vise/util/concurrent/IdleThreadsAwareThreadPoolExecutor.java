package com.vmware.vise.util.concurrent;

import com.vmware.vise.util.StringUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link ThreadPoolExecutor} that does not give up on a rejected task
 * submission right away when the pool has idle threads or the queue still has
 * remaining capacity at the time of the rejection.
 * <p>
 * In that case the task will be queued with a short timeout, hoping that the
 * idle threads will pull tasks out of the queue and free up some space. You
 * can configure the short timeout via the appropriate constructor arguments.
 */
public class IdleThreadsAwareThreadPoolExecutor extends ThreadPoolExecutor {

   private static final Log _logger =
         LogFactory.getLog(IdleThreadsAwareThreadPoolExecutor.class);

   private final String _poolName;
   private final long _submissionTimeoutIfThereAreIdleThreads;
   private final TimeUnit _submissionUnitIfThereAreIdleThreads;

   /**
    * Constructor. The task queue is a {@link LinkedBlockingQueue} with the
    * given capacity.
    *
    * @param poolName The name of the pool for which the executor will be used.
    * This name will be used for debug purposes only.
    * @param corePoolSize the size set for passing to ThreadPoolExecutor
    * constructor
    * @param maximumPoolSize the maximum pool size passing to the
    * ThreadPoolExecutor
    * @param keepAliveSeconds keepAliveTime for the ThreadPoolExecutor
    * @param queueCapacity the capacity of the underlying linked blocking queue
    * @param timeoutIfThereAreIdleThreads when a task discovers that the queue
    * is full even though there are idle threads, it will try to queue the task
    * with this timeout
    * @param unitIfThereAreIdleThreads the unitIfThereAreIdleThreads for
    * queueing the task inthis case
    */
   public IdleThreadsAwareThreadPoolExecutor(
                             String poolName,
                             int corePoolSize,
                             int maximumPoolSize,
                             long keepAliveSeconds,
                             TimeUnit unit,
                             int queueCapacity,
                             ThreadFactory tf,
                             long timeoutIfThereAreIdleThreads,
                             TimeUnit unitIfThereAreIdleThreads) {

      // LinkedBlockingQueue requires queueCapacity to be greater than zero.
      this (poolName,
            corePoolSize,
            maximumPoolSize,
            keepAliveSeconds,
            unit,
            new LinkedBlockingQueue<Runnable>(queueCapacity),
            tf,
            timeoutIfThereAreIdleThreads,
            unitIfThereAreIdleThreads
      );
   }

   /**
    * Constructor.
    *
    * @param poolName The name of the pool for which the executor will be used.
    * This name will be used for debug purposes only.
    * @param corePoolSize the size set for passing to ThreadPoolExecutor
    * constructor
    * @param maximumPoolSize the maximum pool size passing to the
    * ThreadPoolExecutor
    * @param keepAliveSeconds keepAliveTime for the ThreadPoolExecutor
    * @param queue the queue used to hold tasks waiting for execution
    * @param timeoutIfThereAreIdleThreads when a task discovers that the queue
    * is full even though there are idle threads, it will try to queue the task
    * with this timeout
    * @param unitIfThereAreIdleThreads the unit for queueing the task in
    * this case
    */
   public IdleThreadsAwareThreadPoolExecutor(
                             String poolName,
                             int corePoolSize,
                             int maximumPoolSize,
                             long keepAliveSeconds,
                             TimeUnit unit,
                             BlockingQueue<Runnable> queue,
                             ThreadFactory tf,
                             long timeoutIfThereAreIdleThreads,
                             TimeUnit unitIfThereAreIdleThreads) {

      // The superclass constructor runs first, so its own checks on sizes and keep-alive fire
      // before the poolName and timeout checks below.
      super(corePoolSize,
            maximumPoolSize,
            keepAliveSeconds,
            unit,
            queue,
            tf);

      if (StringUtil.isNullOrEmpty(poolName)) {
         throw new IllegalArgumentException(
               "The poolName shouldn't be null or empty");
      }
      _poolName = poolName;

      // Must be positive so the retry below actually waits for room in the queue.
      if (timeoutIfThereAreIdleThreads <= 0) {
         throw new IllegalArgumentException(
               "submissionTimeoutIfThereAreIdleThreads should be"
               + " greater than zero");
      }
      if (unitIfThereAreIdleThreads == null) {
         throw new IllegalArgumentException(
               "submissionUnitIfThereAreIdleThreads shouldn't be null");
      }

      _submissionTimeoutIfThereAreIdleThreads = timeoutIfThereAreIdleThreads;
      _submissionUnitIfThereAreIdleThreads = unitIfThereAreIdleThreads;
   }

   @Override
   public void execute(Runnable command) {
      try {
         super.execute(command);
      } catch (RejectedExecutionException e) {
         /*
          * super.execute() failed to submit the task.
          * The main checks that could have caused the failure are:
          * - the number of currently running threads is already >= getMaximumPoolSize
          * - the queue is full
          * Let's check if there are any idle threads and try again.
          */

         int numBusyThreads = getActiveCount();
         // getActiveCount and getPoolSize are approximate and read at different moments. The
         // difference can be stale or even negative, which the <= 0 test below covers.
         int numThreadsInPool = getPoolSize();
         int numIdleThreads = numThreadsInPool - numBusyThreads;

         BlockingQueue<Runnable> tpQueue = super.getQueue();
         // For an unbounded queue, remainingCapacity is Integer.MAX_VALUE.
         int notUsed = tpQueue.remainingCapacity();

         // A retry is made if either a thread looks idle or the queue has room, unless the
         // executor is shut down. Example: 10 threads with 10 busy and no room rethrows; with 8
         // busy it retries.
         if (isShutdown() || (numIdleThreads <= 0 && notUsed == 0)) {
            /*
             * Submission failed, but we have not discovered any idle
             * threads, or the executor is shut down. The task was rejected
             * correctly.
             */
            throw e;
         }

         /*
          * Submission failed although there are idle threads or free space
          * in the queue. Those threads may pull tasks out of the queue
          * shortly, so try to queue the task with a short timeout.
          */
         if (_logger.isDebugEnabled()) {
            // These values are read only when debug logging is on, so the message is not built
            // otherwise.
            int queueSize = tpQueue.size();
            int coreSize = getCorePoolSize();
            int maxSize = getMaximumPoolSize();
            _logger.debug(new StringBuilder()
                  .append("Thread pool '").append(_poolName)
                  .append("' has rejected a task ")
                  .append("even though there were idle threads in the pool ")
                  .append("at the time when the task was submitted. ")
                  .append("For a short time, we will be trying to submit the task ")
                  .append("hoping that the idle threads will pull tasks out of the ")
                  .append("queue and will free up some space for our task. ")
                  .append("*Current* pool statistics: queueSize=")
                  .append(queueSize)
                  .append(", numThreadsInPool=")
                  .append(numThreadsInPool)
                  .append(", numBusyThreads=")
                  .append(numBusyThreads)
                  .append(", numIdleThreads=")
                  .append(numIdleThreads)
                  .append(", corePoolSize=")
                  .append(coreSize)
                  .append(", maxPoolSize=")
                  .append(maxSize)
                  .toString());
         }

         // The hook runs only on this retry path, before the timed offer.
         beforeTimedSubmission(command);
         try {
            // The task goes straight into the queue, so no new worker is started for it. It runs
            // when an existing worker takes it.
            if (!tpQueue.offer(command,
                               _submissionTimeoutIfThereAreIdleThreads,
                               _submissionUnitIfThereAreIdleThreads)) {
               // The original rejection is rethrown, so callers see the same exception as for a
               // plain rejection.
               throw e;
            }
         } catch (InterruptedException e2) {
            // An interrupt during the offer is restored and reported as a rejection.
            Thread.currentThread().interrupt();
            throw e;
         }
      }
   }

   /**
    * Hook invoked before a rejected task is offered to the queue with a
    * timeout.
    */
   protected void beforeTimedSubmission(Runnable command) {
   }
}
