package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.OsgiUsageValidationListener;
import com.vmware.vise.extensionfw.OsgiWarningInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes each failed OSGi usage check to the validation log.
 */
public class OsgiUsageValidationLogger implements OsgiUsageValidationListener {
   private static final Log _medicLogger = LogFactory.getLog("osgiUsageValidator.Logger");

   @Override
   public void validationCheckFailed(OsgiWarningInfo osgiInfo) {
      _medicLogger.warn(osgiInfo);
   }
}
