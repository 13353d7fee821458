/*
 * Loads the settings for the data service adapters' thread pool and its profiling time thresholds
 * from the classpath resource data-services-framework.properties, once, when the class is
 * initialized. The static block fills a Properties object and then assigns each public constant
 * through getIntProperty or getLongProperty. Each of these helpers falls back to a hard-coded
 * default when a key is absent or unparsable. A missing resource or a failed load only logs, so
 * every constant still gets a value.
 */
package com.vmware.vise.data.query.util;

import com.vmware.vise.util.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Config {
   /**
    * This is declared before the static block because static initializers run in textual order, so
    * the logger already exists when the block logs.
    */
   private final static Log _logger = LogFactory.getLog(Config.class);

   public static final int THREAD_POOL_CORE_SIZE;
   public static final int THREAD_POOL_MAXIMUM_SIZE;
   public static final int THREAD_POOL_QUEUE_CAPACITY;
   
   public static final long QUERY_BATCH_TIME_THRESHOLD;
   public static final long DATA_PROVIDER_ADAPTER_TIME_THRESHOLD;
   public static final long PROPERTY_PROVIDER_ADAPTER_TIME_THRESHOLD;
   public static final long PROPERTY_PROVIDER_BEAN_METHOD_TIME_THRESHOLD;
   
   static {
      // This stays empty if the resource is missing or fails to load, so every lookup below
      // returns null and each constant takes its default.
      Properties config = new Properties();
      InputStream in = Config.class.getClassLoader().getResourceAsStream(
         "data-services-framework.properties");
      
      // getResourceAsStream returns null when the resource is not on the classpath, which is
      // handled by the else branch.
      if (in != null) {
         try {
            config.load(in);
         } catch (IOException e) {
            _logger.error("Failed to load the Data Service configuration properties", e);
            // There is no way to read the property file and we use the
            // defaults
         } finally {
            // The stream is closed on both the success path and the IOException path.
            StreamUtil.close(in);
         }
      } else {
         _logger.warn("Data Service config.properties file not found. Will use defaults.");
      }
      
      // Each constant is final, so it must be assigned exactly once in this block. For example,
      // adapters.threadPool.coreSize=abc logs an error and leaves the value at 200.
      THREAD_POOL_CORE_SIZE = getIntProperty(config,
         "adapters.threadPool.coreSize", 200);
      
      THREAD_POOL_MAXIMUM_SIZE = getIntProperty(config,
         "adapters.threadPool.maximumSize", 500);
      
      THREAD_POOL_QUEUE_CAPACITY = getIntProperty(config,
         "adapters.threadPool.queueCapacity", 50);
      
      QUERY_BATCH_TIME_THRESHOLD = getLongProperty(config,
         "profiling.queryBatchTimeThreshold", 5000l);
      
      DATA_PROVIDER_ADAPTER_TIME_THRESHOLD = getLongProperty(config,
         "profiling.dataAdapterTimeThreshold", 4000l);
      
      PROPERTY_PROVIDER_ADAPTER_TIME_THRESHOLD = getLongProperty(config,
         "profiling.propertyProviderAdapterTimeThreshold", 4000l);
      
      PROPERTY_PROVIDER_BEAN_METHOD_TIME_THRESHOLD = getLongProperty(config,
         "profiling.propertyProviderBeanMethodTimeThreshold", 4000l);
   }
   
   /**
    * Returns the parsed value, or defaultValue when the key is absent or Integer.valueOf rejects
    * the text. An out-of-range value such as 5000000000 also falls back to the default.
    */
   private static int getIntProperty(Properties config, String propertyName,
                                     int defaultValue) {
      int result = defaultValue;
      
      String propValStr = config.getProperty(propertyName);
      if (propValStr != null) {
         try {
            result = Integer.valueOf(propValStr);
         } catch (NumberFormatException nfe) {
            _logger.error("The property " + propertyName + " cannot be parsed to int."
               + " Will use the default value: " + defaultValue, nfe);
         }
      }
      
      return result;
   }
   
   /**
    * This works the same way as getIntProperty but parses with Long.valueOf, so values beyond the
    * int range are accepted here.
    */
   private static long getLongProperty(Properties config, String propertyName,
                                       long defaultValue) {
      long result = defaultValue;
      
      String propValStr = config.getProperty(propertyName);
      if (propValStr != null) {
         try {
            result = Long.valueOf(propValStr);
         } catch (NumberFormatException nfe) {
            _logger.error("The property " + propertyName + " cannot be parsed to long."
               + " Will use the default value: " + defaultValue, nfe);
         }
      }
      
      return result;
   }
}
