/*
 * Loads the two socket timeouts used with VC extension managers once, when the class is
 * initialized, from a properties file found through the class loader. Each value is read as a long
 * in milliseconds with Timeout.DEFAULT as the fallback. A warning is logged if the value exceeds
 * the int range, and the value is then wrapped in a Timeout.
 */
package com.vmware.vise.vim.vsphere.internal;

import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.Timeout;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Config {

   private static final Log _logger = LogFactory.getLog(Config.class);

   private static final String CONFIG_FILE_NAME = "vim-services-vsphere.properties";

   /**
    * Connection timeout of the socket that is used when communicating
    * with the extension manager of VC instances.
    */
   public static final Timeout VC_EXTENSION_MANAGER_SOCKET_CONNECTION_TIMEOUT;

   /**
    * Read timeout of the socket that is used when communicating
    * with the extension manager of VC instances.
    */
   public static final Timeout VC_EXTENSION_MANAGER_SOCKET_READ_TIMEOUT;

   static {
      // The local name is reused for both lookups so that the warning helper can report which key
      // it is about.
      String propertyName;
      Properties properties = PropertyUtil.loadProperties(
            Config.class.getClassLoader(), CONFIG_FILE_NAME);
      // A missing file is only logged, and the lookups below are still made with null properties
      // and the default value.
      if (properties == null) {
         _logger.warn("Properties file not found. "
               + "Will use System properties or, "
               + "if they are not specified or not valid, will use defaults.");
      }

      propertyName = "vim.services.vc.extension.manager.socket.connection.timeout";
      long vcExtensionManagerSocketConnectionTimeoutMillis = 
            PropertyUtil.getLongProperty(properties,
                                         propertyName,
                                         Timeout.DEFAULT.toMillis());
      logWarningIfSocketTimeoutValueExceedsInteger(propertyName,
                                                   vcExtensionManagerSocketConnectionTimeoutMillis);
      // Both timeout fields are final, so this static block must assign each of them exactly once.
      VC_EXTENSION_MANAGER_SOCKET_CONNECTION_TIMEOUT =
            Timeout.valueOf(vcExtensionManagerSocketConnectionTimeoutMillis);

      // The read timeout key ends in "socket.timeout", not "read.timeout".
      propertyName = "vim.services.vc.extension.manager.socket.timeout";
      long vcExtensionManagerSocketReadTimeoutMillis = 
            PropertyUtil.getLongProperty(properties,
                                         propertyName,
                                         Timeout.DEFAULT.toMillis());
      logWarningIfSocketTimeoutValueExceedsInteger(propertyName,
                                                   vcExtensionManagerSocketReadTimeoutMillis);
      VC_EXTENSION_MANAGER_SOCKET_READ_TIMEOUT =
            Timeout.valueOf(vcExtensionManagerSocketReadTimeoutMillis);
   }

   private static void logWarningIfSocketTimeoutValueExceedsInteger(
         String propertyName, long millis) {
      // For example, 3000000000 ms exceeds 2147483647 and is logged, while the caller still passes
      // the value unchanged to Timeout.valueOf.
      if (millis > Integer.MAX_VALUE) {
         _logger.warn("Property '" + propertyName + "' has a value of "
               + millis + " " + "which exceeds the maximum for the int type. "
               + "The value will be truncated to " + Integer.MAX_VALUE + " "
               + "when used to set the corresponding socket timeout.");
      }
   }
}
