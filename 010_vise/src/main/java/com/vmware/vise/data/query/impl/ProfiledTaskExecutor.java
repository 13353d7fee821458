package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.DataServiceException;
import com.vmware.vise.data.query.internal.profiling.MdcAwareExecutorService;
import com.vmware.vise.data.query.util.Config;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.ThreadPoolProfiler;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A utility class for task execution. It accepts tasks, executes them
 * concurrently by using its thread pool and returns the results. It
 * integrates the following features:
 * <ul>
 * <li>Timeout for a task execution</li>
 * <li>Diagnostic context inheritance</li>
 * <li>Profiling in case of a busy thread pool</li>
 * </ul>
 */
final class ProfiledTaskExecutor {

   /**
    * Names both the pool and its worker threads, and appears in the rejection message.
    */
   private static final String DS_THREAD_POOL_NAME = "data-service-pool";

   private final ExecutorService _executor;
   private final ThreadPoolProfiler _threadPoolProfiler;
   private final long _timeoutInMillis;

   /**
    * Creates a ProfiledTaskExecutor object
    *
    * @param timeoutInMillis
    *        timeout in milliseconds for executing a task
    */
   ProfiledTaskExecutor(long timeoutInMillis) {
      // Pool sizes and queue capacity come from Config. One pool is built per executor and lives
      // until shutdown().
      ThreadPoolExecutor threadPool = ThreadPoolFactory
            .newIdleThreadsAwareThreadPool(DS_THREAD_POOL_NAME,
                  Config.THREAD_POOL_CORE_SIZE, Config.THREAD_POOL_MAXIMUM_SIZE,
                  Config.THREAD_POOL_QUEUE_CAPACITY, new WorkerThreadFactory(DS_THREAD_POOL_NAME),
                  50L, TimeUnit.MILLISECONDS);

      // The profiler watches the raw pool so that it sees the real pool state, not the wrapper.
      _threadPoolProfiler = new ThreadPoolProfiler(threadPool);
      // Tasks go through the MDC-aware wrapper so that worker threads inherit the caller's
      // diagnostic context.
      _executor = new MdcAwareExecutorService(threadPool);
      _timeoutInMillis = timeoutInMillis;
   }

   /**
    * Executes provided tasks concurrently preserving the order of the
    * task results.
    *
    * @param tasks
    *        tasks to be executed
    * @return the execution results. It is guaranteed that the order of
    *         the results matches the order of tasks.
    * @throws InterruptedException
    *         in case this thread is interrupted while waiting for
    *         tasks to complete.
    */
   <T> List<ExecutorUtil.TaskResult<T>> executeTasks(List<Callable<T>> tasks) throws InterruptedException {
      ValidationUtil.paramsNotNull(tasks);

      // Profiling runs before submission, so a busy pool is recorded in the state this request
      // found it in.
      _threadPoolProfiler.profileThreadPoolIfBusy();

      try {
         // The timeout is the constructor's value in milliseconds.
         return ExecutorUtil.executeTasks(tasks, _executor, _timeoutInMillis,
               TimeUnit.MILLISECONDS, true, true, false);

      } catch (RejectedExecutionException ex) {
         // RejectedExecutionException means the pool could not accept a task, for example when it
         // is saturated or shut down. It surfaces to callers as a DataServiceException.
         String msg = "The Data Service thread pool '" + DS_THREAD_POOL_NAME
               + "' rejected a task.";
         throw new DataServiceException(msg, ex);

      } catch (TimeoutException ex) {
         // The localized format receives the timeout in whole seconds.
         String msgFormat = Utils.getLocalizedString("error.dataServiceTimeout");
         String msg = String.format(msgFormat, getTaskTimeoutInSecs());
         throw new DataServiceException(msg, ex);
      }
   }

   /**
    * Returns the interval in seconds that a task will wait for
    * completion.
    *
    * @return the task wait interval
    */
   long getTaskTimeoutInSecs() {
      // Integer division truncates: 2500 ms gives 2, and anything under 1000 ms gives 0.
      return _timeoutInMillis / 1000;
   }

   /**
    * Initiates an orderly shutdown in which previously submitted tasks
    * are executed, but no new tasks will be accepted.
    */
   void shutdown() {
      // Shuts down through the wrapper. Tasks already submitted still run, and later executeTasks
      // calls are rejected.
      _executor.shutdown();
   }
}
