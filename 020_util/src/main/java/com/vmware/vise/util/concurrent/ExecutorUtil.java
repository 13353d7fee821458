package com.vmware.vise.util.concurrent;

import com.vmware.vise.util.session.SessionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to simplify and regulate the execution of a set of tasks and/or
 * collection of callables. It preserves information about the submitter
 * thread context (through {@link SessionUtil.ThreadContext} class) for the
 * thread executing the tasks.
 */
public class ExecutorUtil {

   private final static Log _logger = LogFactory.getLog(ExecutorUtil.class);

   /**
    * A task that does nothing.
    */
   public static final Runnable EMPTY_RUNNABLE = new Runnable() {
      @Override
      public void run() {
      }
   };

   /**
    * Executes the passed tasks. The task submitter blocks until the execution
    * of all tasks if finished and collects their statuses.
    *
    * @param tasks, collection of tasks to be executed and task status to be
    * collected.
    * @param executor, to be used for tasks execution.
    * @throws InterruptedException If the current thread is interrupted while
    * waiting for the submitted tasks execution.
    * @throws IllegalArgumentException, specified executor is null.
    */
   public static void executeTasks(
                          Collection<? extends Runnable> tasks,
                          Executor executor) throws InterruptedException {
      try {
         // A timeout of -1 turns off the timed path (timeoutSubmission is false), so
         // TimeoutException cannot occur.
         executeTasks(tasks, executor, -1, null);
      } catch (TimeoutException e) {
         // not possible with -1 timeout
      }
   }

   /**
    * Executes the passed tasks.
    * The task submitter blocks for a maximum of specified timeout to wait for
    * the execution of all the tasks. If a time-out occurs, an appropriate
    * {@link TimeoutException} is thrown.
    *
    * @param tasks, the tasks to be executed and task status to be collected.
    * @param executor, for task execution.
    * @param timeout the maximum time to wait
    * @param unit the time unit of the timeout argument
    * @throws TimeoutException if a time-out occurs.
    * @throws InterruptedException if the current thread is interrupted while
    * waiting for the submitted tasks execution.
    * @throws IllegalArgumentException, specified executor is null.
    */
   public static void executeTasks(Collection<? extends Runnable> tasks,
                                   Executor executor,
                                   long timeout,
                                   TimeUnit unit)
                                   throws InterruptedException,
                                   TimeoutException {
      if (executor == null) {
         throw new IllegalArgumentException(
               "The executor shouldn't be null");
      }

      final int taskCount;
      // taskCount is assigned only when tasks is non-null. The executor is still checked first,
      // even for an empty or null collection.
      if (tasks == null || (taskCount = tasks.size()) == 0) {
         _logger.warn("An empty collection of tasks specified.");
         return;
      }

      /*
       * Record whether to time-out execution.
       */
      final boolean timeoutSubmission = (timeout > 0 && unit != null);

      /*
       * If all tasks have not completed within allocated timeout, a
       * TimeoutException is thrown.
       */
      CountDownLatch latch = new CountDownLatch(taskCount);

      // The submitter's context is read lazily, only when the first task is handed to the
      // executor. All tasks then share that one captured context.
      SessionUtil.ThreadContext submitterThreadContext = null;
      Iterator<? extends Runnable> taskIter = tasks.iterator();
      boolean hasNext = taskIter.hasNext();
      while (hasNext) {
         final Runnable rootRunnable = taskIter.next();
         // countDown runs in finally so the latch reaches zero even when a task throws.
         // RuntimeExceptions are logged and not rethrown.
         Runnable countingRunnable = new Runnable() {
            @Override
            public void run() {
               try {
                  rootRunnable.run();
               } catch (RuntimeException e) {
                  _logger.error("A task crashed: " + rootRunnable, e);
               } finally {
                  latch.countDown();
               }
            }
         };
         // Read after the current task is taken, so a false value means this is the last task.
         hasNext = taskIter.hasNext();
         // Without a timeout, the last task runs in the caller's thread instead of being handed
         // off. Example: 3 tasks give 2 submitted and 1 run inline. With a timeout, every task
         // goes to the executor, so the caller is free to stop waiting.
         if (timeoutSubmission || hasNext) {
            try {
               if (submitterThreadContext == null) {
                  submitterThreadContext = SessionUtil.getThreadContext();
               }
               // If the executor rejects the task, it runs in the caller's thread without the
               // wrapper. That thread already has its own context.
               executor.execute(new ThreadContextPropagatingRunnable(
                     countingRunnable, submitterThreadContext));
            } catch (java.util.concurrent.RejectedExecutionException e) {
               // Queue full/thread pool is shutting down.
               // Run in current thread.
               countingRunnable.run();
            }
         } else {
            // Last task runs directly in the submitter thread
            countingRunnable.run();
         }
      }

      if (timeoutSubmission) {
         // On timeout, tasks that are still running are not cancelled; they keep running after the
         // exception.
         if (!latch.await(timeout, unit)) {
            throw new TimeoutException("Tasks didn't complete " +
                  "within the allotted timeout: " + timeout + " " + unit);
         }
      } else {
         // A timeout of zero or less, or a null unit, waits with no limit.
         latch.await();
      }
   }

   /**
    * Class used to store the outcome of a task executed asynchronously (see
    * {@link ExecutorUtil#executeTasks(List, Executor)} ),
    * either {@link #getResult()} or {@link #getException()}
    * is populated, but not both. If the task timed-out, the exception is a
    * {@link TimeoutException}.
    *
    * @param <T>   the result type
    */
   public static final class TaskResult<T> {
      /**
       * Both fields may be null when a callable completes and returns null.
       */
      private final T _result;
      private final Exception _exception;

      public TaskResult(T result, Exception exception) {
         _result = result;
         _exception = exception;
      }

      /** The result of the task, when available. */
      public T getResult() {
         return _result;
      }

      /** The exception thrown by the task, if any. */
      public Exception getException() {
         return _exception;
      }
   }

   /**
    * Submits a list of {@link Callable} objects to an {@link Executor} and
    * returns a list of the results of those done, in the input order. The
    * results are guaranteed to be non-<code>null</code>. The task submitter
    * blocks until the execution of all tasks if finished and collects their
    * statuses.
    * <p><strong>Note:</strong> since callables are executed asynchronously,
    * they must not use any thread-local state.
    *
    * @param callables, collection of Callable task to be executed and task
    * status to be collected.
    * @param executor, to be used for tasks execution.
    *
    * @throws InterruptedException If the current thread is interrupted while
    * waiting for the submitted tasks execution.
    * @throws IllegalArgumentException, specified executor is null.
    */
   public static <T> List<TaskResult<T>> executeTasks(
                             List<? extends Callable<T>> callables,
                             Executor executor)
                             throws InterruptedException {
      try {
         // A timeout of -1 means TimeoutException cannot occur, so the trailing null return is
         // never reached in that case.
         return executeTasks(callables, executor, -1, null, false);
      } catch (TimeoutException e) {
         // not possible with -1 timeout
      }
      return null;
   }

   /**
    * Submits a list of {@link Callable} objects to an {@link Executor} and
    * returns a list of the results of those done, in the input order. The
    * results are guaranteed to be non-<code>null</code>. The task submitter
    * blocks for a maximum of specified timeout to wait for the execution of
    * all the tasks. If a time-out occurs, an appropriate
    * {@link TimeoutException} is thrown.
    * <p><strong>Note:</strong> since callables are executed asynchronously,
    * they must not use any thread-local state.
    *
    * @param callables, collection of Callable task to be executed and task
    * status to be collected.
    * @param executor, to be used for tasks execution.
    * @param timeout the maximum time to wait
    * @param unit the time unit of the timeout argument
    * @param ignoreTimeout if <code>true</code> and the timeout expires before
    * the tasks complete, then this method returns the <code>callables</code>
    * that completed, having recorded a {@link TimeoutException} for any
    * callables which timed-out. If <code>false</code>, then a
    * {@link TimeoutException} is thrown.
    *
    * @throws InterruptedException If the current thread is interrupted while
    * waiting for the submitted tasks execution.
    * @throws IllegalArgumentException, specified executor is null.
    * @throws TimeoutException If a time-out occurs
    */
   public static <T> List<TaskResult<T>> executeTasks(
                          List<? extends Callable<T>> callables,
                          Executor executor,
                          long timeout,
                          TimeUnit unit,
                          boolean ignoreTimeout)
                          throws InterruptedException, TimeoutException {
      return executeTasks(callables, executor, timeout, unit, ignoreTimeout, true, true);
   }

   /**
    * As {@link #executeTasks(List, Executor, long, TimeUnit, boolean)}, with
    * two more choices.
    *
    * @param propagateThreadContext if <code>true</code>, the tasks run with
    * the thread context of the submitter (see {@link SessionUtil.ThreadContext})
    * @param runLastTaskInCallerThread if <code>true</code> and there is no
    * timeout, the last task runs in the submitter thread instead of the
    * executor
    */
   public static <T> List<TaskResult<T>> executeTasks(
                          List<? extends Callable<T>> callables,
                          Executor executor,
                          long timeout,
                          TimeUnit unit,
                          boolean ignoreTimeout,
                          boolean propagateThreadContext,
                          boolean runLastTaskInCallerThread)
                          throws InterruptedException, TimeoutException {
      if (executor == null) {
         throw new IllegalArgumentException(
               "The executor shouldn't be null");
      }

      final int taskCount;
      if (callables == null || (taskCount = callables.size()) == 0) {
         _logger.warn("An empty collection of tasks specified.");
         // An empty or null input gives an immutable empty list.
         return Collections.<TaskResult<T>>emptyList();
      }

      /*
       * Record whether to time-out execution.
       */
      final boolean timeoutSubmission = (timeout > 0 && unit != null);

      /*
       * If all tasks have not completed within allocated timeout, a
       * TimeoutException is thrown or the remaining results are filled with
       * time-out exception and the results are returned early.
       */
      List<TaskResult<T>> taskResults =
            new ArrayList<TaskResult<T>>(taskCount);
      // The list is filled with nulls so that set(idx) works in any completion order. A slot still
      // null at the end means that task has not finished.
      for (int i = 0; i < taskCount; ++i) {
         taskResults.add(null);
      }
      // Workers write through this wrapper, and the final copy below locks on the same wrapper, so
      // writes are visible across threads.
      final List<TaskResult<T>> syncedTaskResults =
            Collections.synchronizedList(taskResults);

      CountDownLatch latch = new CountDownLatch(taskCount);

      SessionUtil.ThreadContext submitterThreadContext = null;
      int index = 0;
      int idxMax = taskCount - 1;
      while (index <= idxMax) {
         Callable<T> callable = callables.get(index);
         // A final copy of the index for the anonymous Runnable. Each task writes only to its own
         // slot, so results stay in input order.
         final int idx = index;
         Runnable countingRunnable = new Runnable() {
            @Override
            public void run() {
               try {
                  T result = callable.call();
                  syncedTaskResults.set(idx, new TaskResult<T>(result, null));
               } catch (Exception e) {
                  // Any Exception, checked or unchecked, is stored in the result rather than
                  // thrown.
                  syncedTaskResults.set(idx, new TaskResult<T>(null, e));
               } finally {
                  latch.countDown();
               }
            }
         };
         // The same placement rule as above: with no timeout, the task at idxMax runs inline in
         // the caller's thread.
         if (timeoutSubmission || !runLastTaskInCallerThread || index < idxMax) {
            try {
               if (submitterThreadContext == null && propagateThreadContext) {
                  submitterThreadContext = SessionUtil.getThreadContext();
               }
               executor.execute(new ThreadContextPropagatingRunnable(
                     countingRunnable, submitterThreadContext));
            } catch (java.util.concurrent.RejectedExecutionException e) {
               // Queue full/thread pool is shutting down.
               // Run in current thread.
               countingRunnable.run();
            }
         } else {
            // Last task runs directly in the submitter thread
            countingRunnable.run();
         }
         ++index;
      }

      if (timeoutSubmission) {
         // With ignoreTimeout, a timeout falls through to the copy below, where unfinished slots
         // become TimeoutException results.
         if (!latch.await(timeout, unit) && !ignoreTimeout) {
            throw new TimeoutException("Tasks didn't complete " +
                  "within the allotted timeout: " + timeout + " " + unit);
         }
      } else {
         latch.await();
      }

      /*
       * Copy the results while synchronizing on the list,
       * in case the main thread was released by timeout before
       * all tasks had completed.
       */
      synchronized (syncedTaskResults) {
         List<TaskResult<T>> result =
               new ArrayList<ExecutorUtil.TaskResult<T>>(taskResults.size());
         // Iterating the backing list directly is sound because the wrapper's lock is held. That
         // is the same lock the wrapper uses for set().
         for (TaskResult<T> it : taskResults) {
            if (it != null) {
               result.add(it);
            } else {
              // Each unfinished task gets its own TimeoutException. Tasks that finish after this
              // copy do not change the returned list.
              result.add(new TaskResult<T>(null, new TimeoutException()));
            }
         }

         return result;
      }
   }

   /**
    * Helper runnable that fills out/resets the thread context.
    */
   private static class ThreadContextPropagatingRunnable implements Runnable {

      private final Runnable _runnable;
      private final SessionUtil.ThreadContext _threadContext;

      public ThreadContextPropagatingRunnable(Runnable runnable,
                                              SessionUtil.ThreadContext threadContext) {
         if (runnable == null) {
            throw new IllegalArgumentException(
                  "The Runnable should not be null");
         }

         _runnable = runnable;
         _threadContext = threadContext;
      }

      @Override
      public void run() {
         // With a null context, the worker thread's existing context is neither replaced nor
         // reset.
         if (_threadContext != null) {
            SessionUtil.setThreadContext(_threadContext);
         }
         try {
            _runnable.run();
         } catch (Exception e) {
            _logger.error("A task crashed: " + _runnable, e);
         } finally {
            if (_threadContext != null) {
               // The context is reset to null, not restored, so a pooled thread does not carry the
               // submitter's context into its next task. If the executor runs the task in the
               // submitting thread, that thread's context is cleared too.
               SessionUtil.setThreadContext(null);
            }
         }
      }
   }
}
