/*
 * Receives plugin package events and passes each package's directory to SignpostManager: deployed
 * events load its signposts, undeployed events remove them, and other event types do nothing.
 */
package com.vmware.vise.help.signpost.impl;

import com.vmware.vise.extensionfw.ExtensionListener;
import com.vmware.vise.extensionfw.PluginPackageEvent;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.help.signpost.SignpostManager;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SignpostHelpExtensionListenerImpl implements ExtensionListener {

   private static final Log _logger = LogFactory
         .getLog(SignpostHelpExtensionListenerImpl.class);

   public void handleEvent(PluginPackageEvent event) {
      PluginPackageInfo[] infos = event.getPluginPackageInfos();
      if (infos == null || infos.length == 0) {
         return; // no packages
      }

      String type = event.getType();
      for (PluginPackageInfo info : infos) {
         File path = info.getDirectory();
         _logger.debug("Loading signpost from " + path);
         // Errors are caught per package, so a package that fails is logged at error level and the
         // remaining packages are still processed.
         try {
            if ("pluginPackageDeployed".equals(type)) {
               SignpostManager.INSTANCE.processSignPostsFromPackage(path, true);
            } else if ("pluginPackageUndeployed".equals(type)) {
               SignpostManager.INSTANCE.processSignPostsFromPackage(path, false);
            }
         } catch (Exception e) {
            _logger.error("Error loading signpost " + path, e);
         }
      }

   }
}
