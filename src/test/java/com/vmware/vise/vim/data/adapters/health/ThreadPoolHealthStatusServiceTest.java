package com.vmware.vise.vim.data.adapters.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vim.binding.cis.cm.monitor.HealthStatus;
import com.vmware.vise.vim.cm.healthstatus.WebClientHealthStatus;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The data adapters' thread pool is reported YELLOW when all its threads are busy and its queue
 * is nearly full, GREEN otherwise.
 */
public class ThreadPoolHealthStatusServiceTest {

   @Test
   public void busyPoolWithNearlyFullQueueIsYellow() throws Exception {
      ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES,
            new ArrayBlockingQueue<Runnable>(4));
      CountDownLatch release = new CountDownLatch(1);
      ThreadPoolHealthStatusService service = new ThreadPoolHealthStatusService("adapters", pool);
      try {
         assertEquals(HealthStatus.Code.GREEN, service.getStatus().getCode());

         for (int i = 0; i < 4; i++) { // one running, three queued
            pool.execute(() -> {
               try {
                  release.await();
               } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
               }
            });
         }
         WebClientHealthStatus status = service.getStatus();

         assertEquals(HealthStatus.Code.YELLOW, status.getCode());
         String message = status.getMessages()[0].getMessage();
         assertTrue(message, message.contains("used threads = 1 (max 1)"));
         assertTrue(message, message.contains("tasks in queue = 3 (max 4)"));
      } finally {
         release.countDown();
         pool.shutdown();
      }
   }
}
