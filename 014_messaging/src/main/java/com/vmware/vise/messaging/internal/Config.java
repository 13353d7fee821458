/*
 * Reads amfext-config.properties once through this class's class loader when the class is
 * initialized. From it, it derives a fixed threshold for how long AMF message processing may take;
 * the value cannot change afterwards.
 */
package com.vmware.vise.messaging.internal;

import com.vmware.vise.util.PropertyUtil;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Config {
   private static final Log _logger = LogFactory.getLog(Config.class);

   private static final String CONFIG_FILE_NAME = "amfext-config.properties";


   /**
    * Timeout in nanoseconds for processing AMF messages. If we exceed this time
    * we will output a warning in the opId log
    */
   public static final long AMF_INVOKE_LOG_TIMEOUT_IN_NANOS;

   static {
      Properties props = PropertyUtil.loadProperties(Config.class.getClassLoader(),
                                                     CONFIG_FILE_NAME);
      if (props == null) {
         _logger.warn("Properties file not found. "
               + "Will use System properties or, if they are not specified or not valid, will use defaults.");
      }

      // The key amf.invoke.log.timeout is in milliseconds, and 30000 is passed as its default.
      final long logTimeoutInMillis = PropertyUtil.getLongProperty(props,
                                                                   "amf.invoke.log.timeout",
                                                                   30000L);
      // The threshold is stored in nanoseconds so it can be compared directly with System.nanoTime
      // differences. For example, the default of 30000 ms becomes 30,000,000,000 ns.
      AMF_INVOKE_LOG_TIMEOUT_IN_NANOS = TimeUnit.MILLISECONDS.toNanos(logTimeoutInMillis);
   }
}
