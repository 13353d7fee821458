/*
 * Reads vim-services.properties once, through Config's class loader, when the class is
 * initialized, and exposes the values as public static final settings. These cover VMOMI HTTP pool
 * sizes and socket timeouts for the SSO, CM, LS and SCA groups, catalog manager timeouts,
 * extension manager timeouts and a few thresholds. Each value comes from a PropertyUtil getter
 * with a coded default, and the same properties object is passed even when loading returned null.
 * Two millisecond settings are stored in nanoseconds, and extension manager timeouts are wrapped
 * as Timeout objects.
 */
package com.vmware.vise.vim.internal;

import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.Timeout;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class which centralizes access to the configuration used by the VIM services.
 * It is stored in a concrete properties file for the VIM Services project and
 * read when this class is loaded.
 */
public class Config {

   private static final Log _logger = LogFactory.getLog(Config.class);
   /**
    * Resolved as a classpath resource through Config's class loader, not as a file system path.
    */
   private static final String CONFIG_FILE_NAME = "vim-services.properties";

   /**
    * The SSO group alone has a separate per-route limit, default 500, next to its total pool
    * default of 2000; the other groups default their pool size to 500.
    */
   public static final int VMOMI_HTTP_CONNECTION_POOL_SIZE_SSO;
   public static final int VMOMI_HTTP_CONNECTION_POOL_SIZE_PER_ROUTE_SSO;
   /**
    * The socket timeouts of all four VMOMI groups default to 300000, and their connection timeouts
    * default to 15000.
    */
   public static final int VMOMI_HTTP_SOCKET_TIMEOUT_SSO;
   public static final int VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_SSO;

   public static final int VMOMI_HTTP_CONNECTION_POOL_SIZE_CM;
   public static final int VMOMI_HTTP_SOCKET_TIMEOUT_CM;
   public static final int VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_CM;

   public static final int VMOMI_HTTP_CONNECTION_POOL_SIZE_LS;
   public static final int VMOMI_HTTP_SOCKET_TIMEOUT_LS;
   public static final int VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_LS;

   public static final int VMOMI_HTTP_CONNECTION_POOL_SIZE_SCA;
   public static final int VMOMI_HTTP_SOCKET_TIMEOUT_SCA;
   public static final int VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_SCA;

   /**
    * Stored in nanoseconds. The property is read in milliseconds with a default of 10000, so the
    * default becomes 10,000,000,000 ns.
    */
   public static final long VAPI_OPERATION_INVOCATION_THRESHOLD_NANOS;

   /**
    * These three catalog manager values default to -1 when the property is not supplied.
    */
   public static final int CM_CATALOG_MANAGER_SOCKET_TIMEOUT;
   public static final int CM_CATALOG_MANAGER_SOCKET_CONNECTION_TIMEOUT;
   public static final int CM_CATALOG_MANAGER_CONNECTION_REQUEST_TIMEOUT;
   /**
    * The default is 5 * 60 * 1000 = 300000. The slice and sync timeout below each default to 30 *
    * 1000 = 30000.
    */
   public static final long CM_CATALOG_MANAGER_BUNDLE_DOWNLOAD_RETRY_TIMEOUT;
   public static final long CM_CATALOG_MANAGER_BUNDLE_DOWNLOAD_RETRY_SLICE;
   public static final long CM_CATALOG_MANAGER_SYNC_TIMEOUT;

   /**
    * The extension manager timeouts are read as long milliseconds, defaulting to
    * Timeout.DEFAULT.toMillis(), and are then wrapped with Timeout.valueOf.
    */
   public static final Timeout CM_EXTENSION_MANAGER_SOCKET_CONNECTION_TIMEOUT;
   public static final Timeout CM_EXTENSION_MANAGER_SOCKET_READ_TIMEOUT;
   /**
    * Defaults to true when the property is not supplied.
    */
   public static final boolean CM_USE_OP_ID_AWARE_CLIENT;

   public static final Timeout LS_EXTENSION_MANAGER_SOCKET_CONNECTION_TIMEOUT;
   public static final Timeout LS_EXTENSION_MANAGER_SOCKET_READ_TIMEOUT;

   /**
    * Stored in nanoseconds. The default is 1000 * 120 = 120000 ms, which becomes 120,000,000,000
    * ns.
    */
   public static final long SSO_CACHE_REFRESH_INTERVAL_IN_NANOS;


   static{
      // This runs in the static initializer, so every value is fixed once per loaded class. An
      // exception thrown here would surface as an ExceptionInInitializerError on first use of
      // Config.
      Properties vimSvcProperties =
            PropertyUtil.loadProperties(Config.class.getClassLoader(), CONFIG_FILE_NAME);
      // A missing file only logs a warning, and initialization continues with the null properties
      // object.
      if(vimSvcProperties == null){
         _logger.warn("Properties file not found. Will use System properties or, " +
            "if they are not specified or not valid, will use defaults.");
      }
      
      VMOMI_HTTP_CONNECTION_POOL_SIZE_SSO = PropertyUtil.getIntProperty(
         vimSvcProperties, 
         "vim.services.vmomi.http.connection.pool.size.sso", 
         2000);
      VMOMI_HTTP_CONNECTION_POOL_SIZE_PER_ROUTE_SSO = PropertyUtil.getIntProperty(
         vimSvcProperties, 
         "vim.services.vmomi.http.connection.pool.size.per.route.sso", 
         500);
      VMOMI_HTTP_SOCKET_TIMEOUT_SSO = PropertyUtil.getIntProperty(
         vimSvcProperties, 
         "vim.services.vmomi.http.socket.timeout.sso", 
         300000);
      VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_SSO = PropertyUtil.getIntProperty(
         vimSvcProperties, 
         "vim.services.vmomi.http.socket.connection.timeout.sso", 
         15000);
      
      VMOMI_HTTP_CONNECTION_POOL_SIZE_CM = PropertyUtil.getIntProperty(
         vimSvcProperties, 
         "vim.services.vmomi.http.connection.pool.size.cm", 
         500);
      VMOMI_HTTP_SOCKET_TIMEOUT_CM = PropertyUtil.getIntProperty(
         vimSvcProperties, 
         "vim.services.vmomi.http.socket.timeout.cm", 
         300000);
      VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_CM = PropertyUtil.getIntProperty(
         vimSvcProperties, 
         "vim.services.vmomi.http.socket.connection.timeout.cm", 
         15000);

      VMOMI_HTTP_CONNECTION_POOL_SIZE_LS = PropertyUtil.getIntProperty(
            vimSvcProperties,
            "vim.services.vmomi.http.connection.pool.size.ls",
            500);
      VMOMI_HTTP_SOCKET_TIMEOUT_LS = PropertyUtil.getIntProperty(
            vimSvcProperties,
            "vim.services.vmomi.http.socket.timeout.ls",
            300000);
      VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_LS = PropertyUtil.getIntProperty(
            vimSvcProperties,
            "vim.services.vmomi.http.socket.connection.timeout.ls",
            15000);
      
      VMOMI_HTTP_CONNECTION_POOL_SIZE_SCA = PropertyUtil.getIntProperty(
         vimSvcProperties, 
         "vim.services.vmomi.http.connection.pool.size.sca", 
         500);
      VMOMI_HTTP_SOCKET_TIMEOUT_SCA = PropertyUtil.getIntProperty(
         vimSvcProperties, 
         "vim.services.vmomi.http.socket.timeout.sca", 
         300000);
      VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_SCA = PropertyUtil.getIntProperty(
         vimSvcProperties, 
         "vim.services.vmomi.http.socket.connection.timeout.sca", 
         15000);
      // for VAPI based data services
      {
         //Threshold for VAPI operation invocations.
         //In milliseconds
         final long defValueMillis = 10000;
         // The value is kept as a long here so that the TimeUnit conversion below does the
         // scaling.
         long valueMillis = PropertyUtil.getLongProperty(vimSvcProperties,
               "vim.services.vapi.invocation.time.threshold",
               defValueMillis);
         // TimeUnit conversion saturates at Long.MAX_VALUE rather than overflowing, for very large
         // millisecond values.
         VAPI_OPERATION_INVOCATION_THRESHOLD_NANOS = TimeUnit.MILLISECONDS.toNanos(valueMillis);
      }

      // catalog manager related properties.
      CM_CATALOG_MANAGER_SOCKET_TIMEOUT = PropertyUtil.getIntProperty(
            vimSvcProperties,
            "vim.services.cm.catalog.manager.socket.timeout",
            -1);
      CM_CATALOG_MANAGER_SOCKET_CONNECTION_TIMEOUT = PropertyUtil.getIntProperty(
            vimSvcProperties,
            "vim.services.cm.catalog.manager.socket.connection.timeout",
            -1);
      CM_CATALOG_MANAGER_CONNECTION_REQUEST_TIMEOUT = PropertyUtil.getIntProperty(
            vimSvcProperties,
            "vim.services.cm.catalog.manager.connection.request.timeout",
            -1);

      CM_CATALOG_MANAGER_BUNDLE_DOWNLOAD_RETRY_TIMEOUT = PropertyUtil.getLongProperty(
            vimSvcProperties,
            "vim.services.cm.catalog.manager.bundle.download.retry.timeout",
            5 * 60 * 1000);
      CM_CATALOG_MANAGER_BUNDLE_DOWNLOAD_RETRY_SLICE = PropertyUtil.getLongProperty(
            vimSvcProperties,
            "vim.services.cm.catalog.manager.bundle.download.retry.slice",
            30 * 1000);
      CM_CATALOG_MANAGER_SYNC_TIMEOUT = PropertyUtil.getLongProperty(
            vimSvcProperties,
            "vim.services.cm.catalog.manager.sync.timeout",
            30 * 1000);
      
      {// CM ExtensionManager related Properties
         String propName = "vim.services.cm.extension.manager.socket.connection.timeout";
         long propValue = PropertyUtil.getLongProperty(
               vimSvcProperties,
               propName, 
               Timeout.DEFAULT.toMillis());
         // This only logs. The full long value is still passed to Timeout.valueOf on the next
         // line.
         logWarningIfSocketTimeoutValueExceedsInteger(propName, propValue);
         CM_EXTENSION_MANAGER_SOCKET_CONNECTION_TIMEOUT = Timeout.valueOf(propValue);

         propName = "vim.services.cm.extension.manager.socket.timeout";
         propValue = PropertyUtil.getLongProperty(
               vimSvcProperties,
               propName, 
               Timeout.DEFAULT.toMillis());
         logWarningIfSocketTimeoutValueExceedsInteger(propName, propValue);
         CM_EXTENSION_MANAGER_SOCKET_READ_TIMEOUT = Timeout.valueOf(propValue);

         // This sits in the CM block but is a boolean flag, not a timeout.
         CM_USE_OP_ID_AWARE_CLIENT = PropertyUtil.getBooleanProperty(
               vimSvcProperties, "vim.services.cm.use.OpIdAwareClient", true);
      }
      
      {// LS ExtensionManager related Properties
         String propName = "vim.services.ls.extension.manager.socket.connection.timeout";
         long propValue = PropertyUtil.getLongProperty(
               vimSvcProperties,
               propName, 
               Timeout.DEFAULT.toMillis());
         logWarningIfSocketTimeoutValueExceedsInteger(propName, propValue);
         LS_EXTENSION_MANAGER_SOCKET_CONNECTION_TIMEOUT = Timeout.valueOf(propValue);

         propName = "vim.services.ls.extension.manager.socket.timeout";
         propValue = PropertyUtil.getLongProperty(
               vimSvcProperties,
               propName, 
               Timeout.DEFAULT.toMillis());
         logWarningIfSocketTimeoutValueExceedsInteger(propName, propValue);
         LS_EXTENSION_MANAGER_SOCKET_READ_TIMEOUT = Timeout.valueOf(propValue);

      }
      // LS ExtensionManager related Properties end
      {// SSO related properties
         // The default is 120000 ms; it is converted to nanoseconds below, as for the VAPI
         // threshold.
         long defValueMillis = 1000 * 120; // 2 minutes
         long valueMillis = PropertyUtil.getLongProperty(vimSvcProperties,
               "vim.services.sso.cache.refresh.interval",
               defValueMillis);
         SSO_CACHE_REFRESH_INTERVAL_IN_NANOS = TimeUnit.MILLISECONDS.toNanos(valueMillis);
      }   
   }
  
   /**
    * Warns when a long timeout is above Integer.MAX_VALUE (2147483647). For example, 3000000000
    * triggers the warning, while 2147483647 does not.
    */
   private static void logWarningIfSocketTimeoutValueExceedsInteger(String propName, long propValue) {
      if (propValue > Integer.MAX_VALUE) {
         _logger.warn("Property '" + propName + "' has a value of " + propValue +
               " which exceeds the maximum for the int type." +
               " The value will be truncated to " + Integer.MAX_VALUE +
               " when used to set the corresponding socket timeout.");
      }
   }
   
}
