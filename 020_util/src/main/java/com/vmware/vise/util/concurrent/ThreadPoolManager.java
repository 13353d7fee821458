package com.vmware.vise.util.concurrent;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages vice thread pools.  Thread
 * pools registering with this class will be subject to a priority shutdown so 
 * that vice can shutdown in an orderly fashion.
 */
public class ThreadPoolManager {
   private static final int THREAD_POOL_TIMEOUT = 10;
   /**
    * Guarded by its own monitor. Every read and write of this set and of isShutdown happens inside
    * synchronized(servicesToShutdown).
    */
   private static Set<ThreadPoolExecutor> servicesToShutdown =
      new HashSet<ThreadPoolExecutor>();
   /**
    * Set once by shutdown() and never reset. Every later registration takes the timeout path
    * instead of being tracked.
    */
   private static boolean isShutdown = false;
   private static ThreadPoolManager _instance = new ThreadPoolManager();

   private static final Log _logger = LogFactory.getLog(ThreadPoolFactory.class);

   private ThreadPoolManager() {
   }

   public static ThreadPoolManager getInstance() {
      return _instance;
   }

   /**
    * Registers a new ThreadPool for shutdown when the program exits.
    *
    * @param threadPool
    * @throws IllegalArgumentException if the thread pool is {@code null}
    */
   public void register(ThreadPoolExecutor threadPool) {
      if (threadPool == null) {
         throw new IllegalArgumentException("Invalid thread pool to register.");
      }

      shutdownOnExit(threadPool);
   }

   /**
    * Unregisters a thread pool from being shutdown when vice exits.  An unregistered
    * thread pool is not guaranteed to exit by the thread pool factory, so vice 
    * must ensure that a thread pool is shutdown on it's own in a deterministic time
    * after servlet teardown begins.
    * 
    * @param threadPool        The thread pool to unregister.
    * @param shouldShutdownNow If {@code true} then the thread pool will be instructed
    * to shutdown.  Otherwise it is left running.
    * @throws IllegalArgumentException if the thread pool is {@code null}.
    */
   public void unregister(ThreadPoolExecutor threadPool, boolean shouldShutdownNow) {
      if (threadPool == null) {
         throw new IllegalArgumentException("Invalid thread pool to unregister.");
      }
      // A pool that was never registered, or was already cleared by shutdown(), returns here. It
      // is not shut down even if shouldShutdownNow is true.
      synchronized(servicesToShutdown) {
         if (!servicesToShutdown.contains(threadPool)) {
            return;
         }
         servicesToShutdown.remove(threadPool);
         if (shouldShutdownNow) {
            threadPool.shutdownNow();
         }
      }
   }
   
   /**
    * Shuts down all registered thread pools.
    */
   void shutdown() {
      synchronized(servicesToShutdown) {
         // Set under the same lock as registration, so any pool registered after this point is
         // routed to the timeout branch.
         isShutdown = true;
         for (ThreadPoolExecutor pool : servicesToShutdown) {
            assert pool != null;
            _logger.info("Shutting down thread pool " + getThreadPoolName(pool));
            // shutdownNow() interrupts the workers and drops queued tasks. It does not wait for
            // the threads to terminate.
            pool.shutdownNow();
         }
         // Cleared so that unregister() on these pools afterwards does nothing.
         servicesToShutdown.clear();
      }
   }

   //
   // Helpers
   //

   private void shutdownOnExit(ThreadPoolExecutor threadPool) {
      synchronized(servicesToShutdown) {
         if (isShutdown) {
            // Currently in shutdown phase.  Set the timeout so that after some
            // grace period the worker thread can time out and terminate on it's own.
            threadPool.setKeepAliveTime(THREAD_POOL_TIMEOUT, TimeUnit.SECONDS);
            // The pool is never shut down. Its threads, core ones included, end after 10 seconds
            // idle.
            threadPool.allowCoreThreadTimeOut(true);
            _logger.warn("Thread pool instantiated after shutdown sequence. " +
                  "Setup to timeout after " + THREAD_POOL_TIMEOUT + " seconds.");
         } else {
            servicesToShutdown.add(threadPool);
          }
      }
   }
   
   /**
    * Extracts the name of the thread pool name from the factory used to
    * created the pool.
    */
   private static String getThreadPoolName(ThreadPoolExecutor threadPool) {
      // The factory builds a thread only to read its name, and that thread is never started. Each
      // call still goes through the factory's newThread.
      return threadPool.getThreadFactory().newThread(new Runnable() {
         @Override
         public void run() {
         }
      }).getName();
   }
}
