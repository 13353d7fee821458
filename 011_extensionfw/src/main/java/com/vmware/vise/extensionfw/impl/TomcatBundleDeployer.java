package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.BundleDeployer;
import com.vmware.vise.extensionfw.BundleInfo;
import com.vmware.vise.extensionfw.ExtensionManager;
import com.vmware.vise.util.IdVersionPair;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bundle deployer which reports undeployed bundles to the plugin loader and
 * the extension manager.
 */
public class TomcatBundleDeployer implements BundleDeployer {
   private final JeePluginLoader _pluginLoader;

   private static final Log _logger = LogFactory.getLog(TomcatBundleDeployer.class);

   /**
    * Names of WAR archives pending redeployment
    */
   private static final List<String> _warsPendingUndeploy = new CopyOnWriteArrayList<String>();

   public TomcatBundleDeployer(JeePluginLoader pluginLoader) {
      _pluginLoader = pluginLoader;
   }

   /**
    * {@inheritDoc}
    */
   public void deploy(List<BundleInfo> bundleInfos) throws Exception {
      for (BundleInfo bundleInfo : bundleInfos) {
         URL url = bundleInfo.getLocation().toURI().toURL();
         File file = null;

         // A URL that is not a valid URI (for example one with unescaped spaces) makes toURI()
         // throw, so the raw URL path is used as the file path instead.
         try {
            file = new File(url.toURI());
         } catch (URISyntaxException ex) {
            file = new File(url.getPath());
         }

         final String archiveName = file.getName();

         try {

            /**
             * Clean up possible residue in _warsPendingUndeploy collection
             */
            boolean isRedeploy = _warsPendingUndeploy.contains(archiveName);

         } catch (Exception ex) {
            _logger.error("Failed to deploy bundle from - " + url); //$NON-NLS-1$
            throw ex;
         } finally {
            // Runs on success and on failure, so a name left by an undeploy that threw part-way is
            // dropped on the next deploy of the same archive name.
            _warsPendingUndeploy.remove(archiveName);
         }

         _logger.info("Deployed bundle - " + url); //$NON-NLS-1$
      }
   }

   /**
    * {@inheritDoc}
    */
   public void undeploy(List<BundleInfo> bundleInfos) throws Exception {
      ExtensionManager mgr = ExtensionManager.getInstance();

      for (BundleInfo bundleInfo : bundleInfos) {
         IdVersionPair bundle = bundleInfo.getBundleRef();
         BundleInfo info = mgr.getBundleInfo(bundle);
         // A bundle with no info is logged and skipped, so the remaining bundles are still
         // undeployed.
         if (info == null) {
            _logger.warn("Can't undeploy, bundle info not found for - " + bundle); //$NON-NLS-1$
            continue;
         }

         // Only the file name is tracked, which matches the names deploy() takes from its URLs.
         String archiveName = info.getLocation().getName();

         /**
          * Here, neither stop() nor undeploy() is supposed to throw an
          * exception. But if it will happen potential residue in
          * _warsPendingUndeploy will be cleaned up in deploy() method.
          */
         _warsPendingUndeploy.add(archiveName);
         // The name is already recorded above, so a later deploy still sees it as pending even if
         // this call or bundleStopped() throws.
         _pluginLoader.pluginUndeployed(archiveName);
         mgr.bundleStopped(info);

      }
   }

}
