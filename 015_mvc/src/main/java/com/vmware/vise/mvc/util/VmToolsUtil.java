/*
 * Decides whether a VM tools install or upgrade action is inapplicable given a '|'-separated tools
 * status. Install is inapplicable when the status reports supported old tools, and upgrade is
 * inapplicable when tools are not installed.
 */
package com.vmware.vise.mvc.util;

import com.vmware.vise.actionsfw.Action;

public class VmToolsUtil {
   private static final String installToolsUid = "vsphere.core.vm.actions.installToolsAction";
   private static final String upgradeToolsUid = "vsphere.core.vm.actions.upgradeToolsAction";
   private static final String installToolsDetails = "guestToolsNotInstalled";
   private static final String upgradeToolsDetails = "guestToolsSupportedOld";

   /* The value is a tools status string with parts separated by '|'.
    * It may contain 'guestToolsNotInstalled' or 'guestToolsSupportedOld'.
    */
   public static Boolean isVmIssueActionInapplicable(Action action, Object value) {
      // A null or non-string value is treated as applicable.
      if (!(value instanceof String)) {
         return false;
      }

      String toolsStatus = (String) value;
      // A status without '|' is never judged, even if it contains a marker.
      if (!toolsStatus.contains("|")) {
         return false;
      }

      if (installToolsUid.equals(action.getUid())
            && toolsStatus.contains(upgradeToolsDetails)) {
         return true;
      }

      if (upgradeToolsUid.equals(action.getUid())
            && toolsStatus.contains(installToolsDetails)) {
         return true;
      }

      // Any other action uid also ends here.
      return false;
   }
}
