package com.vmware.vise.util.concurrent;

import java.util.concurrent.TimeUnit;

/**
 * Thresholds shared by the thread pools.
 */
public final class ConcurrencyUtil {

   /**
    * A task that waits longer than this in a pool queue before it runs is
    * logged (5 seconds).
    */
   public static final long TASK_WAIT_TIME_THRESHOLD_IN_NANOS = TimeUnit.SECONDS.toNanos(5);

   private ConcurrencyUtil() {
   }
}
