/*
 * Makes each pool thread a WorkerThread carrying one fixed pool name, which ThreadPoolProfiler
 * reads back through getPoolName to label its busy-pool log lines.
 */
package com.vmware.vise.util.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * ThreadFactory for creating worker threads of a named pool.
 */
public class WorkerThreadFactory implements ThreadFactory {
   private final String _poolName;

   public WorkerThreadFactory(String poolName) {
      _poolName = poolName;
   }

   public String getPoolName() {
      return _poolName;
   }

   @Override
   public Thread newThread(Runnable target) {
      return new WorkerThread(target, _poolName);
   }
}
