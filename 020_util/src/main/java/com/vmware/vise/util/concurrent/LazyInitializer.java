package com.vmware.vise.util.concurrent;

import com.vmware.vise.util.ValidationUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Thread-safe utility that is used to lazily initialize a particular value. As long as the value
 * fetching operation is not expensive it might be better to do with single-check locking directly.
 * When the value is fetched not more than once by each thread the locking overhead is much
 * lower compared to the volatile variable visibility overhead - volatile field read doesn't
 * benefit of the CPU registers cache as much as regular field (when the field is not volatile).
 */
@ThreadSafe
public final class LazyInitializer<T> {
   private static final Log _logger = LogFactory.getLog(LazyInitializer.class);

   private final Callable<T> _initializeOp;
   private final AtomicReference<Future<T>> _valueRef = new AtomicReference<Future<T>>();

   /**
    * Constructs a new Lazy initializer with a callable.
    * @param initializeOp the callable
    */
   public LazyInitializer(Callable<T> initializeOp) {
      ValidationUtil.paramsNotNull(initializeOp);
      _initializeOp = initializeOp;
   }

   /**
    * Gets lazily initialized value. The value will be initialized only once
    * @return lazily initialized value or the cached one
    * @throws Exception when thrown by the initialization operation of the value
    */
   public T get() throws Exception {
      try {
         return doGet();
      } catch (ExecutionException e) {
         _logger.error("Error while ");
         Throwable cause = e.getCause();

         // Exceptions from the operation are rethrown unwrapped. An Error or other non-Exception
         // throwable is wrapped in a RuntimeException.
         if (cause instanceof Exception) {
            throw (Exception) cause;
         } else {
            throw new RuntimeException(cause);
         }
      }
   }

   private T doGet() throws ExecutionException, InterruptedException {
      // Once a future is published every caller waits on that same future, so the operation runs
      // at most once. A failure is cached as well, and later calls rethrow the same cause.
      Future<T> result = _valueRef.get();
      if (result != null) {
         //get the value
         return result.get();
      }

      FutureTask<T> task = new FutureTask<T>(_initializeOp);
      // Only the thread whose compare-and-set wins runs the task, on its own thread. Losing
      // threads drop their unrun task and block on the winner's future until it completes.
      if (_valueRef.compareAndSet(null, task)) {
         //set the value to initializing - this should setup the happens before (every thread arriving after this should see the volatile changes)
         //get the value
         task.run();
         return task.get();
      } else {
         //put failed, get the result from the current value
         return _valueRef.get().get();
      }
   }
}
