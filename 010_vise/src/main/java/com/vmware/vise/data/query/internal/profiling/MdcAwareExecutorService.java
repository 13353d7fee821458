/*
 * Wraps another ExecutorService so tasks see the logging MDC of the thread that submitted them.
 * Every execute, submit, invokeAll and invokeAny path wraps the task before delegating, while the
 * lifecycle calls pass straight through. The context is copied when the task is wrapped, so MDC
 * changes the submitter makes afterwards are not seen by the task.
 */
package com.vmware.vise.data.query.internal.profiling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.Validate;
import org.slf4j.MDC;

/**
 * {@link ExecutorService} implementation/wrapper that transfers the current MDC context to the
 * wrapped {@link Runnable}s and {@link Callable}s when they are executed in a thread different
 * from the one that submitted them.
 */
public final class MdcAwareExecutorService implements ExecutorService {
   /**
    * The delegate that runs every wrapped task and owns the lifecycle.
    */
   private final ExecutorService _executor;

   /**
    * The constructor.
    *
    * @param executor
    *           the executor to wrap
    */
   public MdcAwareExecutorService(final ExecutorService executor) {
      Validate.notNull(executor);
      _executor = executor;
   }

   @Override
   public void execute(Runnable runnable) {
      Validate.notNull(runnable);
      // Wrapping happens here in the caller's thread, which is where the MDC snapshot is taken.
      _executor.execute(mdcAware(runnable));
   }

   @Override
   public void shutdown() {
      _executor.shutdown();
   }

   @Override
   public List<Runnable> shutdownNow() {
      // Tasks queued through this wrapper come back as their wrappers, not as the caller's
      // original objects.
      return _executor.shutdownNow();
   }

   @Override
   public boolean isShutdown() {
      return _executor.isShutdown();
   }

   @Override
   public boolean isTerminated() {
      return _executor.isTerminated();
   }

   @Override
   public boolean awaitTermination(long timeout, TimeUnit unit)
         throws InterruptedException {
      return _executor.awaitTermination(timeout, unit);
   }

   @Override
   public <T> Future<T> submit(Callable<T> task) {
      Validate.notNull(task);
      return _executor.submit(mdcAware(task));
   }

   @Override
   public <T> Future<T> submit(Runnable task, T result) {
      Validate.notNull(task);
      return _executor.submit(mdcAware(task), result);
   }

   @Override
   public Future<?> submit(Runnable task) {
      Validate.notNull(task);
      return _executor.submit(mdcAware(task));
   }

   @Override
   public <T> List<Future<T>> invokeAll(
         Collection<? extends Callable<T>> tasks) throws InterruptedException {
      Validate.notNull(tasks);

      // Each callable is wrapped into a new list before delegation, so each one carries a copy of
      // the MDC as it stood at this call.
      return _executor.invokeAll(mdcAware(tasks));
   }

   @Override
   public <T> List<Future<T>> invokeAll(
         Collection<? extends Callable<T>> tasks,
         long timeout,
         TimeUnit unit) throws InterruptedException {
      Validate.notNull(tasks);

      return _executor.invokeAll(mdcAware(tasks), timeout, unit);
   }

   @Override
   public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
         throws InterruptedException, ExecutionException {
      Validate.notNull(tasks);

      return _executor.invokeAny(mdcAware(tasks));
   }

   @Override
   public <T> T invokeAny(
         Collection<? extends Callable<T>> tasks,
         long timeout,
         TimeUnit unit) throws InterruptedException, ExecutionException,
         TimeoutException {
      Validate.notNull(tasks);

      return _executor.invokeAny(mdcAware(tasks), timeout, unit);
   }

   // -------------------------------------------------------------------------

   /** Passes MDC to each task in the given collection. */
   private static <T> Collection<Callable<T>> mdcAware(
         Collection<? extends Callable<T>> callables) {
      // Order is kept, so the futures from invokeAll line up with the given tasks.
      List<Callable<T>> mdcCallables = new ArrayList<Callable<T>>();

      for (Callable<T> callable : callables) {
         mdcCallables.add(mdcAware(callable));
      }

      return mdcCallables;
   }

   /** Passes MDC to the task for the duration of {@link Runnable#run()}. */
   private static Runnable mdcAware(Runnable task) {
      assert task != null;

      // The thread id and the MDC copy are captured at wrap time, in the submitting thread.
      final long outerThreadId = Thread.currentThread().getId();
      final Map<String, String> context = MDC.getCopyOfContextMap();

      return new Runnable() {
         public void run() {
            final long innerThreadId = Thread.currentThread().getId();
            // When the task runs on the submitting thread itself, MDC is left alone so the
            // caller's own context is neither replaced nor cleared.
            if (innerThreadId != outerThreadId) {
               MDC.setContextMap(context);
            }

            try {
               task.run();
            } finally {
               // On another thread the whole MDC is cleared afterwards rather than restored, so a
               // pooled thread carries no context into its next task.
               if (innerThreadId != outerThreadId) {
                  MDC.clear();
               }
            }
         }
      };
   }

   /** Passes MDC to the task for the duration of {@link Callable#call()} . */
   private static <T> Callable<T> mdcAware(Callable<T> task) {
      assert task != null;

      final long outerThreadId = Thread.currentThread().getId();
      final Map<String, String> context = MDC.getCopyOfContextMap();

      return new Callable<T>() {
         public T call() throws Exception {
            final long innerThreadId = Thread.currentThread().getId();
            // Same thread check and cleanup as the Runnable wrapper; the finally clause clears MDC
            // whether call returns or throws.
            if (innerThreadId != outerThreadId) {
               MDC.setContextMap(context);
            }

            try {
               return task.call();
            } finally {
               if (innerThreadId != outerThreadId) {
                  MDC.clear();
               }
            }
         }
      };
   }
}
