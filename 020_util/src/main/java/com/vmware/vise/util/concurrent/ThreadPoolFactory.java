package com.vmware.vise.util.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Generates predefined types of thread pools.
 */
public final class ThreadPoolFactory {

   /**
    * Core size 0 with the SynchronousQueue below means every thread is non-core and exits after
    * this 60-second keep-alive.
    */
   private static int FLEXIBLE_THREAD_POOL_COREPOOLSIZE = 0;

   private static long FLEXIBLE_THREAD_POOL_KEEPALIVETIME = 60L;

   private static TimeUnit FLEXIBLE_THREAD_POOL_TIMEUNIT = TimeUnit.SECONDS;

   /**
    * With allowCoreThreadTimeOut(true), this 2-minute keep-alive also applies to core threads.
    * ThreadPoolExecutor requires it to be above zero once core timeout is on.
    */
   private static long DYNAMIC_THREAD_POOL_KEEPALIVETIME = 2;

   private static TimeUnit DYNAMIC_THREAD_POOL_TIMEUNIT = TimeUnit.MINUTES;

   /**
    * Generates a ThreadPoolExecutor with specified parameters
    *
    */
   public static ThreadPoolExecutor newThreadPool(int corePoolSize,
         int maximumPoolSize, long keepAliveTime, TimeUnit unit,
         BlockingQueue<Runnable> workQueue) {
      // Every factory method registers the pool so ThreadPoolManager.shutdown() reaches it at
      // servlet teardown.
      ThreadPoolExecutor threadPool = new ThreadPoolExecutor(corePoolSize,
            maximumPoolSize, keepAliveTime, unit, workQueue);
      ThreadPoolManager.getInstance().register(threadPool);
      return threadPool;
   }

   /**
    * Generates a ThreadPoolExecutor with specified parameters
    *
    */
   public static ThreadPoolExecutor newThreadPool(int corePoolSize,
         int maximumPoolSize, long keepAliveTime, TimeUnit unit,
         BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
      ThreadPoolExecutor threadPool = new ThreadPoolExecutor(corePoolSize,
            maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
      ThreadPoolManager.getInstance().register(threadPool);
      return threadPool;
   }

   /**
    * Generates a ThreadPoolExecutor which scales with the load.<br>
    * Threads in the pool will idle out after preset timeout
    *
    */
   public static ThreadPoolExecutor newDynamicThreadPool(int corePoolSize,
         int maximumPoolSize, int queueSize, ThreadFactory threadFactory) {
      // The LinkedBlockingQueue is bounded by queueSize, which must be positive. Threads beyond
      // corePoolSize start only once the queue is full. With a full queue and maximumPoolSize
      // threads busy, the default policy rejects the task with RejectedExecutionException.
      ThreadPoolExecutor threadPool = new ThreadPoolExecutor(corePoolSize,
            maximumPoolSize,
            DYNAMIC_THREAD_POOL_KEEPALIVETIME,
            DYNAMIC_THREAD_POOL_TIMEUNIT,
            new LinkedBlockingQueue<Runnable>(queueSize), threadFactory);
      // Lets an idle pool shrink to zero threads after 2 minutes.
      threadPool.allowCoreThreadTimeOut(true);
      ThreadPoolManager.getInstance().register(threadPool);
      return threadPool;
   }

   /**
    * Generates a ThreadPoolExecutor which scales with the load.<br>
    * Threads in the pool will idle out after a preset timeout.<br>
    * Additionally it provides a mechanism to allow a user-defined maximum number of
    * idle threads.
    *
    * @param name name of the pool
    * @param corePoolSize
    * @param maxPoolSize
    * @param queueSize maximum number of tasks allowed to be scheduled but not yet
    * submitted for execution
    * @param threadFactory
    * @param maxTimeIdleThreads user-defined maximum amount of time a thread in the
    * pool can be idle
    * @param maxTimeIdleUnit time unit associated with maxTimeIdleThreads, that is
    * the user-defined time unit that represents one time increment of the maximum
    * allowed time a thread in the pool can be idle
    * @return the constructed ThreadPoolExecutor
    */
   public static ThreadPoolExecutor newIdleThreadsAwareThreadPool(String name, int corePoolSize,
         int maxPoolSize, int queueSize, ThreadFactory threadFactory,
         long maxTimeIdleThreads, TimeUnit maxTimeIdleUnit) {
      // Uses the same 2-minute keep-alive as the dynamic pool. The caller's idle limit is passed
      // on separately.
      ThreadPoolExecutor threadPool =
         new IdleThreadsAwareThreadPoolExecutor(name, corePoolSize, maxPoolSize,
               DYNAMIC_THREAD_POOL_KEEPALIVETIME,
               DYNAMIC_THREAD_POOL_TIMEUNIT, queueSize, threadFactory,
               maxTimeIdleThreads, maxTimeIdleUnit);
      threadPool.allowCoreThreadTimeOut(true);
      ThreadPoolManager.getInstance().register(threadPool);
      return threadPool;
   }

   /**
    * Generates a ThreadPoolExecutor which grows as needed to accommodate the load.
    */
   public static ThreadPoolExecutor newFlexibleThreadPool(int maximumPoolSize,
         ThreadFactory threadFactory) {

      // A SynchronousQueue holds no tasks, so each submission needs a free or new thread. Once
      // maximumPoolSize threads are busy, further submissions are rejected rather than queued.
      ThreadPoolExecutor threadpool = new ThreadPoolExecutor(
            FLEXIBLE_THREAD_POOL_COREPOOLSIZE, maximumPoolSize,
            FLEXIBLE_THREAD_POOL_KEEPALIVETIME, FLEXIBLE_THREAD_POOL_TIMEUNIT,
            new SynchronousQueue<Runnable>(), threadFactory);
      ThreadPoolManager.getInstance().register(threadpool);
      return threadpool;
   }

   /**
    * Generates a ThreadPoolExecutor which grows as needed to accommodate the
    * load, from the given number of core threads up to the maximum; tasks
    * it cannot take go to the rejection handler.
    */
   public static ThreadPoolExecutor newFlexibleThreadPool(int corePoolSize,
         int maximumPoolSize, ThreadFactory threadFactory,
         RejectedExecutionHandler handler) {
      ThreadPoolExecutor threadpool = new ThreadPoolExecutor(
            corePoolSize, maximumPoolSize,
            FLEXIBLE_THREAD_POOL_KEEPALIVETIME, FLEXIBLE_THREAD_POOL_TIMEUNIT,
            new SynchronousQueue<Runnable>(), threadFactory, handler);
      ThreadPoolManager.getInstance().register(threadpool);
      return threadpool;
   }

   /**
    * Generates a {@link QueuingCachedThreadPool}, without logging. See its
    * constructor for the parameters.
    */
   public static QueuingCachedThreadPool newQueingCachedThreadPool(int maxWorkerThreads,
         ThreadFactory threadFactory, long taskExpirationTime, TimeUnit taskExpirationUnit,
         long idleKeepAliveTime, TimeUnit idleKeepAliveUnit,
         QueuingCachedThreadPool.TaskExpirationPolicy expirationPolicy) {
      return new QueuingCachedThreadPool(maxWorkerThreads, threadFactory, taskExpirationTime,
            taskExpirationUnit, idleKeepAliveTime, idleKeepAliveUnit, expirationPolicy, false);
   }

   /**
    * Generates a ThreadPoolExecutor where fixed number of Threads recycle
    * through a common queue of pending tasks.
    */
   public static ThreadPoolExecutor newFixedThreadPool(int nThreads) {

      // The cast holds because the JDK's Executors.newFixedThreadPool returns a
      // ThreadPoolExecutor.
      ThreadPoolExecutor threadpool = (ThreadPoolExecutor) Executors.newFixedThreadPool(nThreads);
      ThreadPoolManager.getInstance().register(threadpool);
      return threadpool;
   }

   /**
    * Generates a ThreadPoolExecutor where fixed number of Threads recycle
    * through a common queue of pending tasks.
    */
   public static ThreadPoolExecutor newFixedThreadPool(int nThreads, ThreadFactory threadFactory) {

      ThreadPoolExecutor threadpool = (ThreadPoolExecutor) Executors.newFixedThreadPool(nThreads, threadFactory);
      ThreadPoolManager.getInstance().register(threadpool);
      return threadpool;
   }

   /**
    * Generates a ThreadPoolExecutor which scales with the load.<br>
    * Threads in the pool will idle out after a preset timeout
    *
    */
   public static ThreadPoolExecutor newCachedThreadPool() {
      // The JDK cached pool has core size 0, an unbounded maximum and a 60-second keep-alive, so
      // threads grow without limit under load.
      ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
      ThreadPoolManager.getInstance().register(threadPool);
      return threadPool;
   }

   /**
    * Generates a ThreadPoolExecutor which scales with the load.<br>
    * Threads in the pool will idle out after a preset timeout
    *
    */
   public static ThreadPoolExecutor newCachedThreadPool(ThreadFactory threadFactory) {
      ThreadPoolExecutor threadPool =
         (ThreadPoolExecutor) Executors.newCachedThreadPool(threadFactory);
      ThreadPoolManager.getInstance().register(threadPool);
      return threadPool;
   }
}
