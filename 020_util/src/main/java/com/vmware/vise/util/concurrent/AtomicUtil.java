package com.vmware.vise.util.concurrent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers for atomic values.
 */
public final class AtomicUtil {

   private AtomicUtil() {
   }

   /**
    * Sets the value to <code>candidate</code> if the candidate is greater
    * than the current value.
    *
    * @return true if the value was updated
    */
   public static boolean updateIfGreater(AtomicInteger value, int candidate) {
      int current;
      do {
         current = value.get();
         if (candidate <= current) {
            return false;
         }
      } while (!value.compareAndSet(current, candidate));
      return true;
   }
}
