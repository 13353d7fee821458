package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.BundleDeployer;
import com.vmware.vise.extensionfw.BundleInfo;
import com.vmware.vise.util.FileUtil;
import com.vmware.vise.util.IdVersionPair;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the {@link BundleDeployer} interface to be used in Tomcat.
 * This implementation simply copies a bundle (*.war) to the webapps directory
 * and forwards the call to the {@link JeePluginLoader}, which is responsible
 * for loading plugins.
 *
 */
public class SimpleTomcatBundleDeployer implements BundleDeployer {

   private static final Log _logger = LogFactory.getLog(SimpleTomcatBundleDeployer.class);
   private final JeePluginLoader _pluginLoader;

   // TODO subscribe so that you can add plugins when an application is
   // deployed and remove plugins when the application is undeployed
   public SimpleTomcatBundleDeployer(JeePluginLoader pluginLoader) {
      _pluginLoader = pluginLoader;
   }

   @Override
   public void deploy(List<BundleInfo> bundleInfos) throws Exception {
      File tomcatWebappsDir = _pluginLoader.getWebAppsDir();
      for(BundleInfo bundleInfo : bundleInfos) {
         URL url = bundleInfo.getLocation().toURI().toURL();
         File warFile;
         try {
            // toURI decodes escapes such as %20. A URL that is not a valid URI falls back to its
            // raw path.
            warFile = new File(url.toURI());
         } catch(URISyntaxException e) {
            warFile = new File(url.getPath());
         }
         // Entries not ending in ".war" are skipped silently.
         if(!warFile.getName().endsWith(".war")) {
            continue;
         }
         File destWarFile = new File(tomcatWebappsDir, warFile.getName());
         // An existing war with the same name is not overwritten, and no loader task is started
         // for it.
         if(destWarFile.exists()) {
            _logger.info("Bundle is already deployed - " + destWarFile);
            continue;
         }

         // Deploy the plugin by copying its war to the webapps folder.
         try {
            // Each copied war starts the plugin loader task once.
            FileUtil.copyFile(warFile, destWarFile);
         } catch(IOException e) {
            _logger.error("Failed to deploy bundle from - " + destWarFile);
            // Rethrowing stops the remaining URLs; wars already copied stay in the webapps
            // directory.
            throw e;
         }
         _logger.info("Deployed bundle - " + destWarFile);
         
         // Since a new plugin was added we need to load it.
         _pluginLoader.startPluginLoaderTask();
      }
   }

   @Override
   public void undeploy(List<BundleInfo> bundleData) throws Exception {
      // Undeployment is not supported; nothing to do.
   }
}
