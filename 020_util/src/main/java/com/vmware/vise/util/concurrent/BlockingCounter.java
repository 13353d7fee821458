package com.vmware.vise.util.concurrent;

import java.util.concurrent.TimeUnit;

/**
 * Counts the holders of a shared resource. Once {@link #blockUntilEmpty}
 * has been called the counter is shut down: it takes no new holders, and the
 * caller waits for the current holders to leave.
 */
public final class BlockingCounter {

   private int _count;

   private boolean _shutdown;

   /**
    * Adds a holder.
    *
    * @return false if the counter is shut down, in which case nothing is added
    */
   public synchronized boolean increment() {
      if (_shutdown) {
         return false;
      }
      ++_count;
      return true;
   }

   /**
    * Removes a holder.
    *
    * @return false if there was no holder to remove
    */
   public synchronized boolean decrement() {
      if (_count == 0) {
         return false;
      }
      if (--_count == 0) {
         notifyAll();
      }
      return true;
   }

   /**
    * Shuts the counter down and waits until all holders have left.
    *
    * @return true if the count reached zero within the timeout, false on
    *    timeout or interruption
    */
   public synchronized boolean blockUntilEmpty(long timeout, TimeUnit unit) {
      _shutdown = true;
      long deadline = System.nanoTime() + unit.toNanos(timeout);
      try {
         while (_count > 0) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
               return false;
            }
            TimeUnit.NANOSECONDS.timedWait(this, remaining);
         }
         return true;
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return false;
      }
   }

   public synchronized boolean isShutdown() {
      return _shutdown;
   }
}
