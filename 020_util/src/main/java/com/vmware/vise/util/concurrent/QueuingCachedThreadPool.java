package com.vmware.vise.util.concurrent;

import com.google.common.util.concurrent.SettableFuture;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * An implementation of {@link ExecutorService} that is suited to handle
 * bursty traffic. If a large number of tasks arrive at the pool at the same
 * time, then instead of spawning a new thread per task, it uses a task queue
 * and a maximum number of threads to limit the number of active worker
 * threads.
 * <p>
 * Internally, the QueuingCachedThreadPool uses a {@link ThreadPoolExecutor}
 * configured like a cached thread pool to reuse worker threads. When a task
 * arrives and the number of workers is below the maximum, it is dispatched
 * right away to a worker thread without adding it to a queue. Otherwise the
 * task is added to a {@link PriorityQueue}. After a worker thread finishes the
 * task it is currently processing, it checks the queue to see if more tasks
 * have arrived. If there are tasks waiting to be processed, it runs them right
 * away. If no tasks are found in the queue, then the worker is retired and its
 * thread is returned to the underlying thread pool.
 * <p>
 * Queued tasks are ordered by the ID of the group they were submitted with,
 * which follows the order of submission, so older tasks are picked up first.
 * <p>
 * QueuingCachedThreadPool has 2 expiration controls that are given to the
 * constructor:
 * <ol>
 * <li> Expiration Time: defines how long you are willing to wait for a task to
 * start running after its submission time.
 * <li> Expiration Policy: see {@link TaskExpirationPolicy}.
 * </ol>
 * A task that is past its expiration time is not started by a worker thread.
 * Calls to {@link Future#get()} or {@link Future#get(long, TimeUnit)} do not
 * wait beyond the expiration time for a task to start; instead the expiration
 * policy is applied.
 */
public class QueuingCachedThreadPool implements ExecutorService {

  /////
  /// 1. Universal Constants
  /////
  private static final Log _logger = 
      LogFactory.getLog(QueuingCachedThreadPool.class);
  
   /**
    * Number of tasks to wait between each stats logging.
    */
   private static final int STATS_INTERVAL = 500;

   /**
    * Number of milliseconds in a second. Used to convert the result to a double
    * value.
    */
   private static final double MILLIS_PER_SECOND = 1000.0;

  /////
  /// 2. Instance Fields
  /////

   /**
    * The actual work-horse that executes the tasks concurrently. It behaves
    * like a *cached* thread pool.
    */
   private final ThreadPoolExecutor _executor;

   /**
    * Handles the matching of new tasks to the workers that actually execute
    * them. Manages task queue and worker thread count based on the number of
    * arriving tasks.
    */
   private final ExecutionManager _executionManager;

   /**
    * Used to assign IDs to groups of tasks that are invoked together.
    */
   private final AtomicLong _taskGroupIdGenerator = new AtomicLong(0);

   /**
    * Used for observability only.
    */
   private final AtomicLong _tasksSubmitted = new AtomicLong(0);
   
    /**
     * Used for observability only.
     */
    private final AtomicLong _tasksRunByWorkPool = new AtomicLong(0);

    /**
     * See {@link #_tasksRunByWorkPool}.
     */
   private final AtomicLong _tasksRunByCaller = new AtomicLong(0);

    /**
     * See {@link #_tasksRunByWorkPool}.
     */
   private final AtomicLong _tasksExpired = new AtomicLong(0);

    /**
     * See {@link #_tasksRunByWorkPool}.
     */
    private final AtomicLong _taskWaitTimeInMicroSecs = new AtomicLong(0);

    /**
     * See {@link #_tasksRunByWorkPool}.
     */
   private final AtomicInteger _workerThreadCounter = new AtomicInteger(0);

    /**
     * See {@link #_tasksRunByWorkPool}.
     */
   private final AtomicInteger _largestObservedQueueSize = new AtomicInteger(0);

    /**
     * See {@link #_tasksRunByWorkPool}.
     */
   private final AtomicInteger _largestNumberOfWorkerThreads = new AtomicInteger(0);

   /**
    * See {@link #QueuingCachedThreadPool(int, ThreadFactory, long, TimeUnit, long, TimeUnit, TaskExpirationPolicy, boolean)}.
    */
   private final long _taskExpirationNanos;
   
   /**
    * See {@link #QueuingCachedThreadPool(int, ThreadFactory, long, TimeUnit, long, TimeUnit, TaskExpirationPolicy, boolean)}.
    */
   private final TaskExpirationPolicy _taskExpirationPolicy;

   /**
    * Label of the pool used in log messages, taken from the thread factory.
    */
   private final String _label;

    /**
     * If false, do not perform logging to reduce impact on performance.
     */
   private final boolean _loggingEnabled;

  /////
  /// 3. Constructors
  /////

   /**
    * This constructor initializes the pool with all configuration parameters.
    * After initialization you are not allowed to change them.
    *
    * @param maxWorkerThreads
    *           Maximum number of threads that execute tasks.
    * @param threadFactory
    *           Used to create worker threads. Its toString() is used as the
    *           label of the pool in log messages.
    * @param taskExpirationTime
    *           If a task is not started within this time period from the time
    *           of its submission, it is subjected to the specified
    *           {@link TaskExpirationPolicy}. A negative value means tasks
    *           never expire.
    * @param taskExpirationUnit
    *           Unit of taskExpirationTime.
    * @param idleKeepAliveTime
    *           How long idle worker threads are kept alive.
    * @param idleKeepAliveUnit
    *           Unit of idleKeepAliveTime.
    * @param expirationPolicy
    *           See {@link TaskExpirationPolicy}.
    * @param enableLogging
    *           If set to true, activates logging. Has an impact on performance.
    */
   @SuppressWarnings("boxing")
   public QueuingCachedThreadPool(final int maxWorkerThreads,
                                  final ThreadFactory threadFactory,
                                  final long taskExpirationTime,
                                  final TimeUnit taskExpirationUnit,
                                  final long idleKeepAliveTime,
                                  final TimeUnit idleKeepAliveUnit,
                                  final TaskExpirationPolicy expirationPolicy,
                                  final boolean enableLogging)  {
      this._loggingEnabled = enableLogging;

      ValidationUtil.paramsNotNull(threadFactory);
      // With maxWorkerThreads of zero or less no worker ever starts. Tasks then leave the queue
      // only by expiring, by being removed in get(), or through shutdownNow.
      this._executionManager = new ExecutionManager(maxWorkerThreads);

      if (taskExpirationTime >= 0) {
         // TimeUnit.convert saturates at Long.MAX_VALUE instead of overflowing on very large
         // inputs. Example: 5 seconds becomes 5,000,000,000 ns.
         this._taskExpirationNanos = TimeUnit.NANOSECONDS.convert(
                 taskExpirationTime, taskExpirationUnit);
      } else {
         // A negative expiration time means the tasks never expire.
         this._taskExpirationNanos = Long.MAX_VALUE;
      }

      // Core size 0 and a SynchronousQueue make this a cached pool. Each submit hands off to an
      // idle thread or creates a new one, and idle threads exit after the keep-alive. The limit on
      // concurrent tasks is ExecutionManager's _maxThreads, not this executor.
      this._executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
      idleKeepAliveTime, idleKeepAliveUnit, new SynchronousQueue<Runnable>(),
      threadFactory);
      this._taskExpirationPolicy = expirationPolicy;
      
      // Start a first worker thread up front.
      this._executor.execute(ExecutorUtil.EMPTY_RUNNABLE);
      
      // The label of the pool is taken from the thread factory's toString().
      this._label = threadFactory.toString();
   }

  /////
  /// 4. Public APIs from ExecutorService only
  /////

   @Override
   public void shutdown() {
      this._executor.shutdown();
   }

   @Override
   public List<Runnable> shutdownNow() {
      final List<Runnable> returnScopeTaskList = new ArrayList<Runnable>();
      // The SynchronousQueue holds no waiting tasks. The queued tasks come from the
      // ExecutionManager and are ExpiringTask instances.
      returnScopeTaskList.addAll(this._executor.shutdownNow());
      this._executionManager.drainQueue(returnScopeTaskList);
      return returnScopeTaskList;
   }

   @Override
   public boolean isShutdown() {
      return this._executor.isShutdown();
   }

   @Override
   public boolean isTerminated() {
      return this._executor.isTerminated();
   }

   @Override
   public boolean awaitTermination(final long timeout, final TimeUnit unit)
      throws InterruptedException {
      ValidationUtil.paramsNotNull(unit);
       return this._executor.awaitTermination(timeout, unit);
   }

    @Override
    public void execute(Runnable command) {
        // Get the submission time here, so we measure any overhead after
        // acceptance of the task.
        long submissionTime = System.nanoTime();

       if (this._executor.isShutdown()) {
          throw new RejectedExecutionException("Pool is shut down.");
       }

       // Strictly increasing, so single tasks are queued in submission order. The same number
       // doubles as the task label.
       final long taskGroupId =
             this._taskGroupIdGenerator.incrementAndGet();
       innerSubmit(command, null, String.valueOf(taskGroupId), taskGroupId,
               submissionTime);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        // Get the submission time here, so we measure any overhead after
        // acceptance of the task.
        long submissionTime = System.nanoTime();

       if (this._executor.isShutdown()) {
          throw new RejectedExecutionException("Pool is shut down.");
       }

       final long taskGroupId =
             this._taskGroupIdGenerator.incrementAndGet();
       return innerSubmit(task, String.valueOf(taskGroupId), taskGroupId,
               submissionTime);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        // Get the submission time here, so we measure any overhead after
        // acceptance of the task.
        long submissionTime = System.nanoTime();

       if (this._executor.isShutdown()) {
          throw new RejectedExecutionException("Pool is shut down.");
       }

       final long taskGroupId =
             this._taskGroupIdGenerator.incrementAndGet();
       return innerSubmit(task, result, String.valueOf(taskGroupId),
               taskGroupId, submissionTime);
    }

    @Override
    public Future<Void> submit(Runnable task) {
        // Get the submission time here, so we measure any overhead after
        // acceptance of the task.
        long submissionTime = System.nanoTime();

       if (this._executor.isShutdown()) {
          throw new RejectedExecutionException("Pool is shut down.");
       }

       final long taskGroupId =
             this._taskGroupIdGenerator.incrementAndGet();
       return innerSubmit(task, null, String.valueOf(taskGroupId),
               taskGroupId, submissionTime);
    }

    @Override
    public <T> List<Future<T>> invokeAll(
            Collection<? extends Callable<T>> tasks) throws InterruptedException {
        // Get the submission time here, so we measure any overhead after
        // acceptance of the task.
        long submissionTime = System.nanoTime();

        if (this._executor.isShutdown()) {
            throw new RejectedExecutionException("Pool is shut down.");
        }

        final Long taskGroupId = this._taskGroupIdGenerator.incrementAndGet();
        final List<Future<T>> futures =
                new ArrayList<Future<T>>(tasks.size());
        int taskNum = 1;
        for (final Callable<T> c : tasks) {
            final Future<T> f = innerSubmit(c,
                    getTaskLabel(taskGroupId.longValue(), taskNum),
                    taskGroupId.longValue(), submissionTime);
            ++taskNum;
            futures.add(f);
        }

        try {
            for (Future<T> f : futures) {
                try {
                    // The catch below also swallows ExecutionException, CancellationException and
                    // ExpirationException, and the list is returned regardless. Interrupts
                    // propagate, and the finally block cancels the rest.
                    if (!f.isDone()) {
                        f.get();
                    }
                } catch (final InterruptedException e) {
                    throw e;
                } catch (final Exception e) {
                    // Just looping through and waiting for all tasks to
                    // complete.
                }
            }
        } finally {
            for (Future<T> f : futures) {
                if (!f.isDone()) {
                    f.cancel(true);
                }
            }
        }

        return futures;// Always returns all futures.
    }

    @Override
    public <T> List<Future<T>> invokeAll(
            Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException {
        // Get the submission time here, so we measure any overhead after
        // acceptance of the task.
        long submissionTime = System.nanoTime();

        if (this._executor.isShutdown()) {
            throw new RejectedExecutionException("Pool is shut down.");
        }

        final long absoluteEndTime =
                submissionTime + TimeUnit.NANOSECONDS.convert(timeout, unit);

        final Long taskGroupId = this._taskGroupIdGenerator.incrementAndGet();
        final List<Future<T>> futures =
                new ArrayList<Future<T>>(tasks.size());
        int taskNum = 1;
        for (final Callable<T> c : tasks) {
            final Future<T> f = innerSubmit(c,
                    getTaskLabel(taskGroupId.longValue(), taskNum),
                    taskGroupId.longValue(), submissionTime);
            ++taskNum;
            futures.add(f);
        }

        try {
            for (Future<T> f : futures) {
                // Zero or negative once the limit has passed. The timed get then throws
                // TimeoutException at once, which ends the wait.
                final long remainingTime = absoluteEndTime - System.nanoTime();
                try {
                    if (!f.isDone()) {
                        f.get(remainingTime, TimeUnit.NANOSECONDS);
                    }
                } catch (final TimeoutException e) {
                    // The overall time limit is reached; the unfinished tasks
                    // are cancelled below.
                    return futures;
                } catch (final InterruptedException e) {
                    throw e;
                } catch (final Exception e) {
                    // Just waiting for all tasks until a timeout occurs or all
                    // complete.
                }
            }
        } finally {
            // Runs on every exit, including the early return on timeout and on interruption.
            for (Future<T> f : futures) {
                if (!f.isDone()) {
                    f.cancel(true);
                }
            }
        }

        return futures;// Always returns all futures.
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
            throws InterruptedException, ExecutionException {
        // Get the submission time here, so we measure any overhead after
        // acceptance of the task.
        long submissionTime = System.nanoTime();

        // doInvokeAny treats a null deadline as no time limit and waits with take().
        Long absoluteEndTime = null;// No end time.

        try {
            return doInvokeAny(tasks, absoluteEndTime, submissionTime);
        } catch (final TimeoutException e) {
            // The call above should not give a TimeoutException, because we
            // didn't specify an end time.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout,
                           TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Get the submission time here, so we measure any overhead after
        // acceptance of the task.
        long submissionTime = System.nanoTime();

        final long absoluteEndTime =
                submissionTime + TimeUnit.NANOSECONDS.convert(timeout, unit);

        return doInvokeAny(tasks, absoluteEndTime, submissionTime);
    }

    /**
     * Executes the any-invocation job by starting and waiting for the execution
     * of the tasks in concurrency and cancelling them when one of them
     * completes normally.
     */
    private <T> T doInvokeAny(Collection<? extends Callable<T>> tasks,
                              Long absoluteCompletionDeadline, long submissionTime)
            throws InterruptedException, ExecutionException, TimeoutException {
        if (this._executor.isShutdown()) {
            throw new RejectedExecutionException("Pool is shut down.");
        }

        if ((tasks == null) || tasks.isEmpty()) {
            throw new IllegalArgumentException();
        }

        final Long taskGroupId = this._taskGroupIdGenerator.incrementAndGet();
        int taskNum = 1;
        int completedCounter = 0;
        Exception lastException = null;
        // Unbounded, so a worker adding its result never blocks. Each wrapped task adds one entry,
        // in its finally block.
        final BlockingQueue<InvokeAnyResult<T>> blockingQueue =
                new LinkedBlockingQueue<InvokeAnyResult<T>>();
        final List<Future<T>> futures = new LinkedList<Future<T>>();

        /*
         * The tasks are submitted one by one in their original order, and
         * between submissions the results that arrived so far are checked, so
         * that no further tasks are submitted once one of them succeeded.
         */

        // Start the first task.
        final Iterator<? extends Callable<T>> schedulerIterator =
                tasks.iterator();
        // The first task goes out before any result check, so at least one task is always running.
        futures.add(
                innerSubmit(
                        getNotifyingCallable(schedulerIterator.next(), blockingQueue),
                        getTaskLabel(taskGroupId.longValue(), taskNum),
                        taskGroupId.longValue(), submissionTime));
        ++taskNum;

        // Start the remaining tasks, checking the results in between.
        while (schedulerIterator.hasNext()) {
            // Null means no completion yet.
            InvokeAnyResult<T> invokeAnyResult = blockingQueue.poll();
            while (invokeAnyResult != null) {
                if (invokeAnyResult.exception == null) {
                    // We have a successful task completion now.
                    cancelUnfinished(futures);
                    // Cancels every submitted future; cancel has no effect on ones already done.
                    return invokeAnyResult.computationResult;
                }

                // Record the last failure.
                lastException = invokeAnyResult.exception;
                ++completedCounter;

                invokeAnyResult = blockingQueue.poll();
            }

            futures.add(innerSubmit(
                    getNotifyingCallable(schedulerIterator.next(),
                            blockingQueue),
                    getTaskLabel(taskGroupId.longValue(), taskNum),
                    taskGroupId.longValue(), submissionTime));
            ++taskNum;
        }

        // Wait for remainder of the tasks that are left.
        // Tasks that expire in the queue are skipped by the workers and add no entry, so once the
        // expiration time of the group has passed, their expiration policy is applied here.
        boolean expiredTasksHandled =
                (this._taskExpirationNanos == Long.MAX_VALUE);
        while (completedCounter < tasks.size()) {
            final InvokeAnyResult<T> t;
            if (absoluteCompletionDeadline == null) {
                if (expiredTasksHandled) {
                    t = blockingQueue.take();
                } else {
                    t = blockingQueue.poll(Math.max(0L,
                            ((ExpiringTask<?>) futures.get(0))._expirationTime - System.nanoTime()),
                            TimeUnit.NANOSECONDS);
                    if (t == null) {
                        expiredTasksHandled = true;
                        for (final Future<T> f : futures) {
                            final ExpiringTask<?> task = (ExpiringTask<?>) f;
                            if (!task._taskStarted.isDone()
                                    || !task._taskStarted.get().booleanValue()) {
                                try {
                                    f.get();
                                    // Its result is in the queue; the others need not run.
                                    break;
                                } catch (final ExecutionException ee) {
                                    // The task ran and its entry is already in the queue.
                                } catch (final RuntimeException re) {
                                    lastException = re;
                                    ++completedCounter;
                                }
                            }
                        }
                        continue;
                    }
                }
            } else {
                final long remainingTime =
                        absoluteCompletionDeadline - System.nanoTime();
                if (remainingTime > 0) {
                    t = blockingQueue.poll(remainingTime, TimeUnit.NANOSECONDS);
                    if (t == null) {
                        cancelUnfinished(futures);
                        throw new TimeoutException();
                    }
                } else {
                    // The deadline passed before any success, so cancel everything and report the
                    // timeout.
                    cancelUnfinished(futures);
                    throw new TimeoutException();
                }
            }

            if ((t != null) && (t.exception == null)) {
                // We have a successful one. It is complete now.
                cancelUnfinished(futures);
                return t.computationResult;
            }

            if (t != null) {
                lastException = t.exception;
            }

            ++completedCounter;
        }

        // No successful task exists, all tasks have already completed.
        throw new ExecutionException(lastException);
    }

    /**
     * Cancel all unfinished tasks in the passed-in future list.
     */
    private <T> void cancelUnfinished(final List<Future<T>> futures) {
        for (final Future<T> f : futures) {
            f.cancel(true);
        }
    }

    /**
     * An internal class to keep the data and error information that is produced
     * by Callable instances that run in the invokeAny() system.
     */
    private static class InvokeAnyResult<T> {
        final T computationResult;
        final Exception exception;

        InvokeAnyResult(T computationResult, Exception exception) {
            this.computationResult = computationResult;
            this.exception = exception;
        }
    }

    /**
     * Wraps the passed task in a callable that writes the result or the error
     * of the supplied callable to a queue, so invokeAny() can wake up and
     * determine the proper result.
     */
    private <T> Callable<T> getNotifyingCallable(
            final Callable<T> actualTask, final BlockingQueue<InvokeAnyResult<T>> resultQueue) {
        return new Callable<T>() {
            @Override
            public T call() throws Exception {
                T computationResult = null;
                Exception exception = null;
                try {
                    computationResult = actualTask.call();
                    return computationResult;
                } catch (final Exception e) {
                    exception = e;
                    throw e;
                } finally {
                    // Adds one entry per call; exception is null on success. The waiting loop in
                    // doInvokeAny counts completions by these entries.
                    resultQueue.add(new InvokeAnyResult<T>(computationResult,
                            exception));
                }
            }
        };
    }

   /**
    * Do the real submission keeping the general logic.
    */
   private <T> Future<T> innerSubmit(Callable<T> task, String label,
                                     long taskGroupId, long submissionTime) {
      // Log the arriving task for debugging purposes after specifying its ID.
      logSubmittedTask(label);
      
      // The sum can overflow. Example: with the never-expire value Long.MAX_VALUE, any positive
      // submission time wraps to a negative number, which the check below turns back into
      // Long.MAX_VALUE.
      long expirationTime = submissionTime + this._taskExpirationNanos;
      // Never-expiring tasks must not wrap around to an expiration in the past.
      if (this._taskExpirationNanos > 0 && expirationTime < submissionTime) {
         expirationTime = Long.MAX_VALUE;
      }
      final ExpiringTask<T> expiringTask = new ExpiringTask<T>(task,
              label, taskGroupId, submissionTime, expirationTime);

      // Task arrived and needs to either be run directly/immediately or
      // enqueued, depending on the availability of threads.
      this._executionManager.processNewTask(expiringTask);
      
      // Tasks of one invokeAll or invokeAny group share an ID, so a group whose ID is a multiple
      // of 500 prints the stats once per task. Example: group 1000 with three tasks prints three
      // times.
      if ((taskGroupId % STATS_INTERVAL) == 0) {
         printStats();
      }

      return expiringTask;
   }

   /**
    * Makes a Callable out of the Runnable and submits it.
    */
   private <T> Future<T> innerSubmit(final Runnable task, final T result,
                                     String label, long taskGroupId,
                                     long submissionTime){
      // Exceptions from the Runnable propagate through call() into the FutureTask. After a normal
      // run, result is returned.
      final Callable<T> temp = new Callable<T>() {
         @Override
         public T call() {
            task.run();
            return result;
         }
      };

      return innerSubmit(temp, label, taskGroupId, submissionTime);
   }

   /**
    * Concatenates the supplied values - if logging is enabled - to deduce a
    * unique ID of the new task.
    */
   private String getTaskLabel(long taskSetId, int idInTheSet) {
      // Labels are only read by log output, so none is built when logging is off.
      if (!this._loggingEnabled) {
         return null;
      }
      final StringBuilder sb = new StringBuilder();

      sb.append(taskSetId);
      sb.append('-');
      // Example: the third task of group 42 gets "42-3".
      sb.append(idInTheSet);

      return sb.toString();
   }

   /////
   ////
   //// 5. Private methods
   ////
   /////

   /**
    * Records the wait time of a task run by a worker for the stats, and logs
    * it if debug is enabled.
    */
   private void logRanTask(final ExpiringTask<?> task) {
      final long waitNanos = System.nanoTime() - task.getSubmissionTime();
      // Converts to microseconds. Example: 2,500,000 ns gives 2,500.
      final long waitMicros = TimeUnit.MICROSECONDS.convert(waitNanos,
              TimeUnit.NANOSECONDS);

      this._taskWaitTimeInMicroSecs.addAndGet(waitMicros);
      this._tasksRunByWorkPool.incrementAndGet();

      if (this._loggingEnabled && _logger.isDebugEnabled()) {
         StringBuilder sb = new StringBuilder();
         sb.append(this._label);
         sb.append(" ran task ");
         sb.append(task.getLabel());
         sb.append(" after a wait time of (micro-sec): ");
         sb.append(waitMicros);
         _logger.debug(sb.toString());
      }
   }

   /**
    * Measures and reports how long it took to assign the task to a worker or
    * the queue.
    */
   private void logPoolManagementTime(final ExpiringTask<?> task,
                                      long startTime) {
      if (this._loggingEnabled && _logger.isDebugEnabled()) {
         final long queueDiffMicros =
               TimeUnit.MICROSECONDS.convert(
                       System.nanoTime() - startTime, TimeUnit.NANOSECONDS);

         StringBuilder sb = new StringBuilder();
         sb.append(this._label);
         sb.append(" assigned task ");
         sb.append(task.getLabel());
         sb.append(" after time of (micro-sec): ");
         sb.append(queueDiffMicros);
         _logger.debug(sb.toString());
      }
   }

   private void logExpiredTask(final ExpiringTask<?> task) {
      this._tasksExpired.incrementAndGet();

      if (!this._loggingEnabled) {
         return;
      }

      final long waitNanos = System.nanoTime() - task.getSubmissionTime();
      StringBuilder sb = new StringBuilder();
      sb.append(this._label);
      sb.append(" task# ");
      sb.append(task.getLabel());
      sb.append(" expired after ");
      // toMillis truncates before dividing. Example: 1,234,567,890 ns gives 1234 ms and is logged
      // as 1.234 sec.
      sb.append(
              TimeUnit.NANOSECONDS.toMillis(waitNanos) / MILLIS_PER_SECOND);
      sb.append(" sec.");
      _logger.warn(sb.toString());
   }

   /**
    * Logging basics for a newly submitted task. Supplied ID must be unique.
    */
   private void logSubmittedTask(String taskLabel) {
      this._tasksSubmitted.incrementAndGet();

      if (this._loggingEnabled && _logger.isDebugEnabled()) {
         StringBuilder sb = new StringBuilder();
         sb.append(this._label);
         sb.append(" accepting task# ");
         sb.append(taskLabel);
         _logger.debug(sb.toString());
      }
   }

   /**
    * Counts the tasks that were run in the calling thread after expiring, and
    * logs it if logging is enabled.
    */
   private void logRanExpiredTaskInCallerThread(final ExpiringTask<?> task) {
      this._tasksRunByCaller.incrementAndGet();

      if (!this._loggingEnabled) {
         return;
      }

      final long waitNanos = System.nanoTime() - task.getSubmissionTime();
      StringBuilder sb = new StringBuilder();
      sb.append(this._label);
      sb.append(" ran task# ");
      sb.append(task.getLabel());
      sb.append(" in calling thread after ");
      sb.append(
              TimeUnit.NANOSECONDS.toMillis(waitNanos) / MILLIS_PER_SECOND);
      sb.append(" sec.");
      _logger.info(sb.toString());
   }

   /**
    * Facility to understand how many tasks are waiting in the queue.
    */
   private void logQueueHitNewMax(final int newMax) {
      if (!this._loggingEnabled) { return; }

      StringBuilder sb = new StringBuilder();
      sb.append(this._label);
      sb.append(" hit new max size: ");
      sb.append(newMax);
      _logger.info(sb.toString());
   }

   /**
    * Logs when the number of active workers reaches a new maximum.
    */
   private void logWorkersHitNewMax(final int newMax) {
      if (!this._loggingEnabled) { return; }

      StringBuilder sb = new StringBuilder();
      sb.append(this._label);
      sb.append(" workers hit new max size: ");
      sb.append(newMax);
      _logger.info(sb.toString());
   }

   /**
    * Logs the statistics about the tasks submitted to and processed by the
    * pool.
    */
   private void printStats() {
      if (!this._loggingEnabled) { return; }

      StringBuilder s2 = new StringBuilder();

      s2.append("stats for pool : ");
      s2.append(this._label);
      s2.append("\nTasks submitted: ");
      s2.append(this._tasksSubmitted.get());
      s2.append("\nTasks run by workers: ");
      s2.append(this._tasksRunByWorkPool.get());
      s2.append("\nTasks expired: ");
      s2.append(this._tasksExpired.get());

      // Avoid a division by zero.
      s2.append("\nAverage wait time before running (micro-sec): ");
      final long tasksCompleted = this._tasksRunByWorkPool.get();
      if (tasksCompleted > 0) {
         s2.append(this._taskWaitTimeInMicroSecs.get() / tasksCompleted);
      }

      s2.append("\nCaller-run tasks: ");
      s2.append(this._tasksRunByCaller.get());
      s2.append("\nMax queue-size reached: ");
      s2.append(this._largestObservedQueueSize.get());
      s2.append("\nLargest work-queue size: ");
      // This value is the largest number of concurrent worker threads seen.
      s2.append(this._largestNumberOfWorkerThreads.get());

      // Print.
      QueuingCachedThreadPool._logger.info(s2.toString());
   }

   /**
    * Manages the task queue and the number of active worker threads.
    */
   private class ExecutionManager {
      private final int _maxThreads;
      private final Lock _lock = new ReentrantLock();
      /**
       * Counts QueueProcessors handed to the executor and not yet retired, from 0 up to
       * _maxThreads. While the queue holds tasks this count equals _maxThreads, because tasks are
       * queued only once it has reached that limit and a worker releases its slot only after
       * finding the queue empty.
       */
      @GuardedBy("_lock")
      private int _workerThreads = 0;
      @GuardedBy("_lock")
      private final PriorityQueue<ExpiringTask<?>> _queue =
            new PriorityQueue<ExpiringTask<?>>();

      ExecutionManager(int workerThreads) {
         this._maxThreads = workerThreads;
      }

      /**
       * Does the logic of starting workers or enqueuing a new task. The task may
       * be same as one of the tasks that were previously enqueued. It is not
       * checked.
       */
      void processNewTask(final ExpiringTask<?> newTask) {
         // Stays 0 when logging is off; logPoolManagementTime checks the flag before using it.
         long poolConsultStartTime = 0;
         final List<ExpiringTask<?>> toBeStarted =
               new ArrayList<ExpiringTask<?>>(1);
         final List<ExpiringTask<?>> expiredTasks =
               new LinkedList<ExpiringTask<?>>();
         int resultingQueueSize = 0;

         if(QueuingCachedThreadPool.this._loggingEnabled) {
            poolConsultStartTime = System.nanoTime();
         }

         this._lock.lock();
         try {
             /* Specialized scenario. Just adding a new worker without serious
              * work on a locked queue. */
            if((this._workerThreads < this._maxThreads) &&
               (this._queue.size() == 0)) {
               ++this._workerThreads;
               toBeStarted.add(newTask);
               // Returning here still starts the task. The finally block below submits everything
               // in toBeStarted after releasing the lock, so the slot reserved above always gets a
               // processor.
               return;
            }

            // First, clean the queue.
            removeExpiredTasksInternal(expiredTasks);

            // Then collect the queued tasks to be started, while there is
            // room for more workers.
            while ((this._workerThreads < this._maxThreads) &&
                   !(this._queue.isEmpty())) {
               // Oldest group first, since group IDs grow with submission. Tasks of one invokeAll
               // or invokeAny group share an ID, and PriorityQueue keeps no order among equal
               // keys.
               toBeStarted.add(this._queue.poll());
               ++this._workerThreads;
            }

            // Start the new task if there is still room, else enqueue it.
            if (this._workerThreads < this._maxThreads) {
               toBeStarted.add(newTask);
               ++this._workerThreads;
            } else {
               // All slots are taken. The task waits until a worker polls it or it expires.
               this._queue.add(newTask);
            }

            resultingQueueSize = this._queue.size();
         } finally {
            this._lock.unlock();

            // Also runs on the fast-path return.
            logPoolManagementTime(newTask, poolConsultStartTime);
            for (ExpiringTask<?> t : toBeStarted) {
               // Submitted outside the lock, so thread creation never blocks other submitters or
               // retiring workers.
               _executor.submit(new QueueProcessor(t));
            }

            for (ExpiringTask<?> t : expiredTasks) {
               // Expired tasks are signalled after unlocking. get() callers woken here apply the
               // expiration policy themselves.
               t.signalWaiters(false);
            }

            // Track only if at least one task is in the queue.
            if(QueuingCachedThreadPool.this._loggingEnabled &&
               (resultingQueueSize > 0) &&
                  AtomicUtil.updateIfGreater(_largestObservedQueueSize,
                        resultingQueueSize)) {
               logQueueHitNewMax(resultingQueueSize);
            }
         }
      }

      /**
       * Use this only for worker threads to check if the queue is exhausted or not.
       * If the queue is exhausted, then the worker is retired.
       * 
       * @return the next task.
       */
      ExpiringTask<?> getNextTaskFromQueueOrRetireWorker() {
         this._lock.lock();
         try {
            ExpiringTask<?> result = this._queue.poll();
            // The poll and the decrement happen under the same lock as processNewTask. A task
            // enqueued concurrently is therefore either seen by this worker or finds the freed
            // slot, and cannot be stranded in the queue with no worker left.
            if (result == null) {
               --this._workerThreads;
            }
            return result;
         } finally {
            this._lock.unlock();
         }
      }

      /**
       * Shutting down entirely. Dump the queue.
       */
      void drainQueue(final Collection<Runnable> destinationCollection) {
         this._lock.lock();
         try {
            while (!this._queue.isEmpty()) {
               destinationCollection.add(this._queue.remove());
            }
         } finally {
            this._lock.unlock();
         }
      }

      /**
       * Remove a task from the queue, so that it doesn't run. Used in timeout
       * cases.
       * 
       * @return true if task was removed, false if it was not found in the
       *         queue.
       */
      boolean removeTaskFromQueue(final ExpiringTask<?> task) {
         int resultingQueueSize = 0;
         this._lock.lock();
         try {
            // PriorityQueue.remove matches by equals, which ExpiringTask does not override, so
            // only this instance is removed. False means a worker already took the task or it was
            // swept as expired.
            return this._queue.remove(task);
         }
         finally {
            this._lock.unlock();
         }
      }

      /**
       * Removes expired tasks from the queue and returns them for further
       * processing.
       */
      @GuardedBy("_lock")
      private void removeExpiredTasksInternal(
            final Collection<ExpiringTask<?>> expiredTasks) {
         // Expired tasks are collected first and removed afterwards, because removing from the
         // queue inside a for-each over it would throw ConcurrentModificationException.
         for (final ExpiringTask<?> t : this._queue) {
            if (t.isPastExirationTime()) {
               // Being past the expiration time means it definitely cannot
               // run.
               expiredTasks.add(t);
            }
         }

         // Remove the expired ones all in a bunch.
         this._queue.removeAll(expiredTasks);
      }
   } // End <ExecutionManager> class.

   /**
    * Used to wrap a FutureTask and in addition, sort it out based on its task
    * group, and track its submission and expiration times.
    */
   private class ExpiringTask<T> extends FutureTask<T>
         implements Comparable<ExpiringTask<T>> {
      /**
       * One-shot start mark shared by the worker and every thread in get(). True means a worker
       * claimed the task; false means it expired. Only the first set takes effect, and that
       * decides whether a worker runs the task or a caller applies the expiration policy.
       */
      private final SettableFuture<Boolean> _taskStarted =
            SettableFuture.create();
      /**
       * Keeps the expiration policy from being applied more than once when several threads call
       * get() on the same expired task.
       */
      private final AtomicBoolean _expirationHandled =
            new AtomicBoolean(false);
      private final String _label;
      private final Long _groupId;
      private final long _submissionTime;// Records the arrival time of
                                         // the task + overhead.
      private final long _expirationTime;
      /**
       * Kept for toString, which the worker log lines use.
       */
      private final Callable<T> _actualTask;

      ExpiringTask(Callable<T> task, String label, long groupId,
                   long submittedAt, long expiresAt) {
         super(task);
         this._label = label;
         this._groupId = groupId;
         this._submissionTime = submittedAt;
         this._expirationTime = expiresAt;
         this._actualTask = task;
      }

      /**
       * Accessor to get the label. Used for logging.
       */
      String getLabel() {
         return this._label;
      }

      /**
       * Accessor to get the submission time. Used for logging.
       */
      long getSubmissionTime() {
         return this._submissionTime;
      }

      /**
       * Can be called by other threads to determine if this task is expired or
       * not.
       */
      boolean isPastExirationTime() {
         return System.nanoTime() >= this._expirationTime;
      }

      /**
       * Called by other threads to mark whether this task has been started or
       * expired. Wakes up threads waiting in {@link #waitUntilRunOrExpired(long)}
       * or {@link #handleIfExpired()}.
       * <p>
       * Once the flag is set it does not change value.
       * 
       * @param isRun
       *           True if the corresponding task is run, false if it expired.
       * @return Returns true if the signal was established as planned. False if
       *         any other thread was able to establish an earlier signal.
       */
      boolean signalWaiters(final boolean isRun) {
         // SettableFuture.set returns true only for the first caller, so an expired task is
         // counted and logged once, however many threads race to mark it.
         final boolean result = this._taskStarted.set(Boolean.valueOf(isRun));

         if (result && !isRun) {
            logExpiredTask(this);
         }

         return result;
      }

      /**
       * Waits until the task is started or its expiration time is reached. If
       * the task expired, applies the expiration policy.
       * 
       * @throws InterruptedException
       *            If the thread is interrupted in the same way as a call to
       *            {@link #get()}.
       */
      private void handleIfExpired() throws InterruptedException {
         try {
            // Already marked. True means a worker has the task, so return and wait in
            // FutureTask.get. False means it expired and the policy applies.
            if (this._taskStarted.isDone()) {
               boolean startOtherThanMe = this._taskStarted.get().booleanValue();
               if (!startOtherThanMe) {
                  handleExpiredTaskIfNotHandledYet();
               }
               return;
            }

            // Zero or negative once past expiration, in which case the timed get times out at
            // once. For a never-expiring task this is a very long wait that ends when a worker
            // marks the task started.
            long remainingNanos = this._expirationTime - System.nanoTime();
            boolean otherThanMeStarted;
            try {
               otherThanMeStarted =
                       this._taskStarted.get(remainingNanos, TimeUnit.NANOSECONDS).booleanValue();
            } catch (final TimeoutException e) {
               // We ran past the expiration time. If we can establish an
               // expiration mark on the task object, we win. Otherwise, some
               // other thread beat it to the mark in the meantime.
               QueuingCachedThreadPool.this._executionManager.removeTaskFromQueue(this);

               if (signalWaiters(false)) {
                  otherThanMeStarted = false;
               } else {
                  // Another thread set the mark first.
                  otherThanMeStarted = this._taskStarted.get().booleanValue();
               }
            }

            if (!otherThanMeStarted) {
               handleExpiredTaskIfNotHandledYet();
            }
         } catch (final ExecutionException e) {
            // Cannot happen.
            throw new IllegalStateException(
                  "Cannot happen with SettableFuture.");
         }
      }

      /**
       * For get() implementations this method waits until either the task is
       * started or the expiration time is reached, but no longer than the
       * given maximum wait time.
       * 
       * @return True if the task expired, false otherwise.
       */
      private boolean waitUntilRunOrExpired(final long maxWaitTime)
         throws InterruptedException {
         try {
            if (this._taskStarted.isDone()) {
               return !this._taskStarted.get().booleanValue();
            }

            // Get the earlier of the deadline and the maximum wait time.
            long remainingNanos = this._expirationTime - System.nanoTime();
            // Wait no longer than the earlier of the caller's timeout and the expiration time.
            // Example: with 2 s left until expiration and a 500 ms timeout, the wait is 500 ms.
            if (maxWaitTime < remainingNanos) {
              remainingNanos = maxWaitTime;
            }

            try {
               if (this._taskStarted.get(remainingNanos, TimeUnit.NANOSECONDS).booleanValue()) {
                  return false;
               }
               return (System.nanoTime() >= this._expirationTime);
            } catch (final TimeoutException e) {
               // A timeout counts as expiry only if the expiration time has passed, not just the
               // caller's timeout.
               return (System.nanoTime() >= this._expirationTime);
            }
         } catch (final ExecutionException e) {
            // Cannot happen.
            throw new IllegalStateException("cannot happen.");
         }
      }

      /**
       * Applies the expiration policy to this expired task in the calling
       * thread, at most once.
       */
      private void handleExpiredTaskIfNotHandledYet() {
         if (QueuingCachedThreadPool.this._taskExpirationPolicy ==
               TaskExpirationPolicy.CALLER_RUNS) {
            // Only one thread handles the expiration.
            if (!this._expirationHandled.getAndSet(true)) {
               // Let the calling thread run the task.
               run();
               logRanExpiredTaskInCallerThread(this);
            }
         } else

         if (QueuingCachedThreadPool.this._taskExpirationPolicy ==
               TaskExpirationPolicy.CANCEL) {
            // Cancel the task once and then do the throw.
            if (!this._expirationHandled.getAndSet(true)) {
               // No worker has started this task, since its start mark is false.
               super.cancel(true);
            }

            // Thrown on every get() of an expired task under CANCEL, not only on the call that
            // cancelled it.
            throw new ExpirationException();
         }
      }

      /* (non-Javadoc)
       * @see java.util.concurrent.FutureTask#get()
       */
      @Override
      public T get() throws ExecutionException, InterruptedException {
         handleIfExpired();
         return super.get(); // This is FutureTask.get().
      }

      /* (non-Javadoc)
       * @see java.util.concurrent.FutureTask#get(long, java.util.concurrent.TimeUnit)
       */
      @Override
      public T get(long timeout, TimeUnit unit)
         throws ExecutionException, InterruptedException, TimeoutException {
         // Taken before the wait so the final get receives only the remainder of the caller's
         // timeout.
         long t0 = System.nanoTime();

         long timeoutInNanos = TimeUnit.NANOSECONDS.convert(timeout, unit);
         boolean expired = waitUntilRunOrExpired(timeoutInNanos);

         long timeSpentWaiting = System.nanoTime() - t0;

         if (expired) {
            QueuingCachedThreadPool.this._executionManager.removeTaskFromQueue(this);

            // Handle the expiration unless another thread has started the task.
            if (signalWaiters(false) || !this._taskStarted.get().booleanValue()) {
               handleExpiredTaskIfNotHandledYet();
            }
         }

         // Only what is left of the caller's timeout is spent waiting for the result. If the
         // caller just ran the task under CALLER_RUNS, it is already done, so this returns its
         // result even when that time is used up. Under CANCEL the call above throws and this line
         // is not reached.
         return super.get(timeoutInNanos - timeSpentWaiting, TimeUnit.NANOSECONDS);
      }

      @Override
      public int compareTo(ExpiringTask<T> other) {
         if (other == null) {
             throw new NullPointerException("Null tasks should not be queued.");
         }
         // Orders by group ID only, so tasks of the same group compare equal.
         return this._groupId.compareTo(other._groupId);
      }
      
      @Override
      public String toString() {
         final StringBuilder sb = new StringBuilder();
         sb.append(this.getClass().getSimpleName());
         sb.append(": ");
         sb.append(this._actualTask.toString());
         return sb.toString();
      }
   } // End <ExpiringTask> class.

   /**
    * Runs the given task and then consumes the queue until it is empty.
    */
   private class QueueProcessor implements Runnable {
      private ExpiringTask<?> _task;

      QueueProcessor(final ExpiringTask<?> task) {
         this._task = task;

         // The live worker count is kept only with logging on. The decrement below uses the same
         // condition, so the two stay paired.
         if(QueuingCachedThreadPool.this._loggingEnabled) {
            int currentNumberOfWorkers = _workerThreadCounter.incrementAndGet();

            if (QueuingCachedThreadPool.this._loggingEnabled &&
                AtomicUtil.updateIfGreater(_largestNumberOfWorkerThreads,
                                           currentNumberOfWorkers)) {
               logWorkersHitNewMax(currentNumberOfWorkers);
            }
         }
      }

      /**
       * Algorithm is as follows:
       * a) Run the current task if not expired (just ignore expired tasks).
       * b) Check the queue if has more jobs.
       * c) If has, run them without quitting. If not, die.
       */
      @Override
      public void run() {
         // Records the wait of the task this processor was created with. Tasks taken from the
         // queue in the loop below are not recorded here.
         logRanTask(_task);

         ExpiringTask<?> localTask = this._task;
         
         while (localTask != null) {
            try {
               // Expired tasks are only marked here. The thread waiting in get() applies the
               // expiration policy.
               if (localTask.isPastExirationTime()) {
                  // Not allowed to run. Mark it as expired and continue.
                  localTask.signalWaiters(false);
               } else {
                  // True only if no thread marked the task expired first. After this, waiting
                  // get() calls see it as started and simply wait in FutureTask.get.
                  final boolean expirationMarkWasEstablished =
                        localTask.signalWaiters(true);
                  if (expirationMarkWasEstablished) {
                     logIfWaitingThresholdIsExceeded(localTask);
                     localTask.run();
                  } else {
                     // Reached when a get() caller marked the task expired first; that caller
                     // applies the policy.
                     _logger.info("A task's state was set by some other thread: " +
                             localTask + ".  That other thread will handle the task.");
                  }
               }
            } finally {
               // Runs in finally so the slot is always either reused for the next queued task or
               // released. If this call were skipped, the pool's capacity would shrink by one for
               // good.
               localTask =
                  QueuingCachedThreadPool.this._executionManager.getNextTaskFromQueueOrRetireWorker();

               if (QueuingCachedThreadPool.this._loggingEnabled && localTask == null) {
                  _workerThreadCounter.decrementAndGet();
               }
            }
         }
      }
   } // End <QueueProcessor> class.
   
   /**
    * If a task waited too long before running, logs it.
    * Note that the wait time is measured from the submission time of the task.
    */
   private static void logIfWaitingThresholdIsExceeded(final ExpiringTask<?> localTask) {
      long actualWaitTimeNanos = System.nanoTime() - localTask.getSubmissionTime();
      if (actualWaitTimeNanos > ConcurrencyUtil.TASK_WAIT_TIME_THRESHOLD_IN_NANOS) {
         _logger.warn("A task waited too long to be executed: " +
           TimeUnit.NANOSECONDS.toMillis(actualWaitTimeNanos) + " ms, " +
           "task# " + localTask.getLabel() + ", " + localTask.toString());
      }
   }

   /**
    * Applied by the thread calling get() on an expired task, never by a worker. A task that nobody
    * calls get() on is only marked expired.
    */
   public enum TaskExpirationPolicy {
      /**
       * Runs the expired task in the calling thread, which makes sure that the
       * execution takes place but will also cause the calling thread to block.
       */
      CALLER_RUNS,

      /***
       * Cancels the expired task and throws an {@link ExpirationException} to
       * the calling thread.
       */
      CANCEL
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      return this._executor.getThreadFactory().toString();
   }
}
