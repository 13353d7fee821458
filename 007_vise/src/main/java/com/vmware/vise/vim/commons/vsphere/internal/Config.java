package com.vmware.vise.vim.commons.vsphere.internal;

import com.vmware.vise.util.PropertyUtil;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Settings of the VMOMI connections to VCs, read once from vim-commons-vsphere.properties on the
 * class path (or system properties), with defaults.
 */
public class Config {

   private static final Log _logger = LogFactory.getLog(Config.class);

   private static final String CONFIG_FILE_NAME = "vim-commons-vsphere.properties";

   public static final int VMOMI_HTTP_CONNECTION_POOL_SIZE_VC;

   public static final int VMOMI_HTTP_SOCKET_TIMEOUT_VC;

   public static final int VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_VC;

   public static final long VMOMI_VC_INVOCATION_TIME_THRESHOLD_IN_MILLIS;

   static {
      Properties props = PropertyUtil.loadProperties(Config.class.getClassLoader(), CONFIG_FILE_NAME);
      if (null == props) {
         _logger.warn("Properties file not found. Will use System properties or, if they are not specified or not valid, will use defaults.");
      }
      VMOMI_HTTP_CONNECTION_POOL_SIZE_VC = PropertyUtil.getIntProperty(props,
            "vim.commons.vmomi.http.connection.pool.size.vc", 100);
      VMOMI_HTTP_SOCKET_TIMEOUT_VC = PropertyUtil.getIntProperty(props,
            "vim.commons.vmomi.http.socket.timeout.vc", 30 * 60 * 1000);
      VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_VC = PropertyUtil.getIntProperty(props,
            "vim.commons.vmomi.http.socket.connection.timeout.vc", 30 * 1000);
      VMOMI_VC_INVOCATION_TIME_THRESHOLD_IN_MILLIS = PropertyUtil.getLongProperty(props,
            "vim.commons.vmomi.vc.invocation.time.threshold", 10000L);
   }
}
