package com.vmware.vise.util.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Thread pool that extends ThreadPoolExecutor base class. Implements
 * appropriate callback methods beforeExecute, afterExecute and terminated
 * to perform some background task management, such as logging, time measurements
 * etc.
 */
final class ThreadPool extends ThreadPoolExecutor  {

   // Measure the time a task shall be executed on a specific thread.
   private final  ThreadLocal<Long> _startTime = new ThreadLocal<Long>();
   private static final Log _logger = LogFactory.getLog(ThreadPool.class);

   // The pool statistics.
   private final AtomicLong _numTasks       = new AtomicLong();
   /**
    * Nanoseconds summed over all completed tasks. Together with _numTasks it gives the average
    * logged in terminated().
    */
   private final AtomicLong _totalTime      = new AtomicLong();

   public ThreadPool(int corePoolSize,
                     int maximumPoolSize,
                     long keepAliveTime,
                     TimeUnit unit,
                     BlockingQueue<Runnable> workQueue) {
      super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
   }

   public ThreadPool(int corePoolSize,
                     int maximumPoolSize,
                     long keepAliveTime,
                     TimeUnit unit,
                     BlockingQueue<Runnable> workQueue,
                     ThreadFactory threadFactory) {
      super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
            threadFactory);
   }

   /**
    * Callback prior to executing Runnable.
    * Start measuring the execution time of the task
    */
   @Override
   protected void beforeExecute(Thread t, Runnable r) {
      super.beforeExecute(t, r);
      _logger.info(String.format(
            "Thread [id:%1$s, name:%2$s]: start %3$s",
            t.getId(), t.getName(), r.toString()));

      // Set after the log call, so logging time is not counted. A ThreadLocal works because each
      // worker thread runs one task at a time.
      _startTime.set(System.nanoTime());
   }

   /**
    * Callback after execution of a Runnable.
    * Measure total task execution time.
    */
   @Override
   protected void afterExecute(Runnable r, Throwable t) {
      try {
         long endTime = System.nanoTime();
         // The difference of two nanoTime readings taken on the same thread, in nanoseconds.
         long taskTime = endTime - _startTime.get();
         _numTasks.incrementAndGet();
         _totalTime.addAndGet(taskTime);

         Thread thread = Thread.currentThread();
         _logger.info(String.format(
               "Thread [id:%1$s, name:%2$s]: end %3$s, time=%4dns",
               thread.getId(), thread.getName(), r.toString(), taskTime));
      } finally {
         // The superclass hook runs in finally, so it runs even if logging throws.
         super.afterExecute(r, t);
      }
   }

   /**
    * Callback when the Executor has terminated.
    * Show total average time spent by tasks in the thread pool.
    */
   @Override
   protected void terminated() {
      long numTasks = _numTasks.get();
      long totalTime = _totalTime.get();
      // The guard avoids division by zero when no task ran. Integer division truncates: 3 tasks
      // totalling 10ns give 3ns.
      long avgTime = numTasks > 0 ? totalTime / numTasks : 0;

      try {
         _logger.info(String.format("Terminated: avg time=%dns", avgTime));
      } finally {
         super.terminated();
      }
   }

}
