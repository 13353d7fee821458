package com.vmware.vise.util.concurrent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A daemon thread of a named pool; it is named after its pool and its
 * number in it.
 */
public class WorkerThread extends Thread {

   private static final AtomicInteger _threadCounter = new AtomicInteger();

   private final String _poolName;

   public WorkerThread(Runnable target, String poolName) {
      super(target, poolName + "-" + _threadCounter.incrementAndGet());
      _poolName = poolName;
      setDaemon(true);
   }

   public String getPoolName() {
      return _poolName;
   }
}
