package com.vmware.vise.util.concurrent;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens to servlet teardown and shuts down all thread pools registered with 
 * the thread pool factory.
 */
public class ThreadPoolShutdownListener implements ServletContextListener {
   
   private static final Log _logger = LogFactory.getLog(ThreadPoolShutdownListener.class);
   
   /**
    * Nothing is set up at startup. Pools register themselves when the factory creates them.
    */
   @Override
   public void contextInitialized(ServletContextEvent event) {
   }

   /**
    * After this runs, newly created pools are not tracked and only idle out after 10 seconds.
    */
   @Override
   public void contextDestroyed(ServletContextEvent event) {
      _logger.info("Shutting down thread pools.");
      ThreadPoolManager.getInstance().shutdown();
   }
}
