/*
 * Reads one setting, a millisecond threshold for invocation time, once during class initialization
 * from a properties file looked up through the class loader.
 */
package com.vmware.vise.vim.commons.internal;

import com.vmware.vise.util.PropertyUtil;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class reads values from a properties file
 */
public class Config {

   private static final Log _logger = LogFactory
         .getLog(Config.class);

   /**
    * Name of the configuration file
    */
   private static final String CONFIG_FILE_NAME = "vim-commons.properties";


   /**
    * Assigned exactly once, in the static block below.
    */
   public static final long VMOMI_INVOCATION_TIME_THRESHOLD_IN_MILLIS;

   static {
      Properties props = PropertyUtil.loadProperties(Config.class.getClassLoader(), CONFIG_FILE_NAME);
      if (null == props) {
         _logger.warn("Properties file not found. Will use System properties or, if they are not specified or not valid, will use defaults.");
      }

      // Runs even when props is null; 10000 ms is the default passed for this key.
      VMOMI_INVOCATION_TIME_THRESHOLD_IN_MILLIS = PropertyUtil.getLongProperty(props, "vim.commons.vmomi.vc.invocation.time.threshold", 10000L);
   }
}
