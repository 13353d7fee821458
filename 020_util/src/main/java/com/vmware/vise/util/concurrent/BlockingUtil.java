package com.vmware.vise.util.concurrent;

import com.vmware.vise.util.ValidationUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;

/**
 * Useful utility functions for blocking operations.
 */
public final class BlockingUtil {

   /**
    * Causes the current thread to wait for the <code>latch</code>'s associated
    * countdown to reach zero, even if the current thread is interrupted. If
    * the current thread is interrupted while waiting then the interrupt state
    * will be restored before the method returns.
    *
    * @param latch the latch to await
    */
   public static void awaitUninterruptibly(CountDownLatch latch) {
      ValidationUtil.paramsNotNull(latch);

      // The interrupt is only recorded in the loop. Re-interrupting inside the loop would make
      // await throw again at once and spin.
      boolean interrupted = false;
      try {
         while (true) {
            try {
               latch.await();
               return;
            } catch (InterruptedException e) {
               interrupted = true;
            }
         }
      } finally {
         if (interrupted) {
            // Restored in finally so the interrupt status is set again on every exit path.
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * Causes the current thread to wait for the <code>latch</code>'s associated
    * countdown to reach zero, the specified waiting time elapses, or the current
    * thread is interrupted. If the current thread is interrupted during this
    * method then <code>false</code> is returned and the interrupt state is
    * restored.
    *
    * @param latch the latch to await
    * @param timeout the maximum time to wait
    * @param unit the time unit of the <code>timeout</code> argument
    * @return <code>true</code> if the count reached zero and <code>false</code>
    *    if the waiting time elapsed before the count reached zero
    */
   public static boolean await(
                           CountDownLatch latch,
                           long timeout,
                           TimeUnit unit) {
      ValidationUtil.paramsNotNull(latch);

      try {
         // False is returned both on timeout and on interrupt. Callers can tell them apart only by
         // checking the thread's interrupt status.
         return latch.await(timeout, unit);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return false;
      }
   }

   /**
    * Causes the current thread to wait until this <code>condition</code> is
    * signaled, the specified waiting time elapses, or the current thread is
    * interrupted. If the current thread is interrupted during this method then
    * <code>false</code> is returned and the interrupt state is restored.
    *
    * @param condition the condition to await
    * @param timeout the maximum time to wait
    * @param unit the time unit of the <code>timeout</code> argument
    * @return <code>false</code> if the waiting time elapsed before the method
    *    returned, otherwise <code>true</code>
    */
   public static boolean await(
                       Condition condition,
                       long timeout,
                       TimeUnit unit) {
      ValidationUtil.paramsNotNull(condition);

      try {
         // The caller must hold the lock this condition belongs to, as for any Condition.await.
         return condition.await(timeout, unit);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return false;
      }
   }

   /**
    * Waits if necessary for the computation to complete, and then retrieves its
    * result.
    * <p>
    * If the current thread is interrupted while waiting, the wait will continue
    * until the result is available.  If the current thread is interrupted when
    * this method is called, then when it returns it will retain the interrupt
    * state.
    *
    * @return the computed result
    * @throws CancellationException if the computation was cancelled
    * @throws ExecutionException if the computation threw an
    * exception
    */
   public static <V> V getUninterruptibly(Future<V> future)
                                          throws ExecutionException {
      ValidationUtil.paramsNotNull(future);

      boolean interrupted = false;
      try {
         while (true) {
            try {
               // Same loop as awaitUninterruptibly. ExecutionException and CancellationException
               // propagate, and the finally block still restores the interrupt.
               return future.get();
            } catch (InterruptedException e) {
               interrupted = true;
            }
         }
      } finally {
         if (interrupted) {
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * Waits if necessary for at most the given time for the computation to
    * complete, and then retrieves its result, when available. If the current
    * thread interrupted while waiting then it will return <code>null</code>.
    *
    * @param timeout the maximum time to wait
    * @param unit the time unit of the timeout argument
    * @return the computed result
    * @throws CancellationException if the computation was cancelled
    * @throws ExecutionException if the computation threw an
    * exception
    * @throws TimeoutException if the wait timed out
    */
   public static <V> V get(
                       Future<V> future,
                       long timeout,
                       TimeUnit unit)
                       throws ExecutionException, TimeoutException {
      ValidationUtil.paramsNotNull(future);

      try {
         return future.get(timeout, unit);
      } catch (InterruptedException e) {
         // A null return may also be a legitimate null result. Only the interrupt status shows
         // which case happened.
         Thread.currentThread().interrupt();
         return null;
      }
   }

   /**
    * Causes the currently executing thread to sleep for the specified number of
    * milliseconds. If the current thread is interrupted then the thread
    * interrupt state will be restored upon return.
    *
    * @param millis the length of time to sleep in milliseconds.
    */
   public static void sleep(long millis) {
      try {
         // Thread.sleep rejects a negative argument with IllegalArgumentException, which is not
         // caught here.
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }
}
