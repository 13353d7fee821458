package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.BundleInfo;
import com.vmware.vise.extensionfw.DeploymentUtil;
import com.vmware.vise.extensionfw.ExtensionManager;
import com.vmware.vise.extensionfw.PluginPackageInfo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Activator for extension registration. When an event with the topic
 * org/eclipse/virgo/kernel/userregion/userartifacts/DEPLOYED is received, the
 * plugin packages are deployed and the extension manager is initialized
 * asynchronously. Bundle start and stop events are forwarded to the extension
 * manager.
 *
 */
public class ExtensionBundleActivator implements EventHandler {
   public static final String USER_REGION_EVENT =
      "org/eclipse/virgo/kernel/userregion/userartifacts/DEPLOYED";

   private static final String PACKAGES_FOLDER_NAME = "plugin-packages";

   private static final Log _logger = LogFactory.getLog(ExtensionBundleActivator.class);

   /**
    * With a null context no listener is registered, and bundle start and stop events never reach
    * the extension manager.
    */
   public ExtensionBundleActivator(BundleContext bc) {
      if (bc != null) {
         bc.addBundleListener(new PluginBundleListener());
      }
   }

   @Override
   public void handleEvent(Event event) {
      if (event != null && USER_REGION_EVENT.equals(event.getTopic())) {
         // Deployment runs on its own thread so the event handler returns at once. Each matching
         // event starts another thread.
         new PluginActivatorThread().start();

      } else {
         _logger.warn("Unexpected event handled: " + event);
      }
   }

   /**
    * Thread class which is responsible for plugins activation. It checks the
    * packages directory, deploys the packages and triggers the extension
    * manager initialization.
    *
    */
   private static class PluginActivatorThread extends Thread {
      @Override
      public void run() {
         long startTime = System.currentTimeMillis();

         // The status file signals that start-up has completed; a stale one is
         // removed first and recreated once the packages are deployed.
         File statusFile = DeploymentUtil.getStatusFile();

         // deleteOnExit keeps the status file from outliving the process. It is recreated below
         // even when no packages directory is found, so start-up is still reported as complete.
         if (statusFile != null) {
            if (statusFile.exists()) {
               statusFile.delete();
            }

            statusFile.deleteOnExit();
         }

         File packagesDir = getPackagesDir();

         if (packagesDir != null) {
            File[] fList = packagesDir.listFiles();
            if (fList != null) {
               List<PluginPackageInfo> ppis = new ArrayList<PluginPackageInfo>(fList.length);
               for (File folder : fList) {
                  // Only subdirectories become plugin packages. Plain files are ignored.
                  if (Files.isDirectory(folder.toPath())) {
                     ppis.add(new PluginPackageInfo(folder));
                  }
               }
               PluginPackageInfo[] deployed = ppis.toArray(new PluginPackageInfo[ppis.size()]);
               ExtensionManager.getInstance().addPluginPackages(deployed);
            }

            long deploymentTime = System.currentTimeMillis() - startTime;
            _logger.info(String.format("Internal plugins deployment done in (ms): %d",
               Long.valueOf(deploymentTime)));
         }

         try {
            if (statusFile != null) {
               // createNewFile returns false if the file already exists. An IOException is only
               // logged, and extension parsing still runs.
               statusFile.createNewFile();
            }
         } catch (IOException e) {
            _logger.error("Could not create the status file " + statusFile);
         }

         invokeExtensionParsing();
      }

      /**
       * Basically initializing extension manager - calling this method will ensure that all
       * registered extension points are parsed - also the new ones.
       */
      private void invokeExtensionParsing() {
         ExtensionManager.getInstance().getAllCombinedExtensionPointInfos();
      }

      private File getPackagesDir() {
         // This is the jar or directory this class was loaded from.
         URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
         File jarFile = null;
         try {
            // toURI rejects URLs with raw spaces. For example, "file:/opt/my app/x.jar" is retried
            // as "file:/opt/my%20app/x.jar".
            jarFile = new File(location.toURI());
         } catch (URISyntaxException e) {
            // retry with spaces encoded as '%20', return null on fail
            String locationValue = location.toString();
            if (locationValue.contains(" ")) {
               String path = locationValue.replace(" ", "%20");
               try {
                  jarFile = new File(new URI(path));
               } catch (URISyntaxException e1) {
                  // at least we tried here with "%20"
               }
            }
            if (jarFile == null) {
               _logger.error("Could not compute jar file", e);
               return null;
            }
         }

         // Search for directory named PACKAGES_FOLDER_NAME. Start from jar parent
         // and go up. If PACKAGES_FOLDER_NAME dir is not found return null
         File currentDir = jarFile;
         // The search starts at the jar's parent and walks up to the root. For /a/lib/x.jar it
         // checks /a/lib/plugin-packages, then /a/plugin-packages, then /plugin-packages.
         while (currentDir != null) {
            currentDir = currentDir.getParentFile();

            if (currentDir == null) {
               break; // end of story
            }

            File packagesDir = new File(currentDir, PACKAGES_FOLDER_NAME);

            if (packagesDir.exists() && packagesDir.isDirectory()) {
               return packagesDir;
            }
         }

         _logger.warn("Plugin package directory not found.");
         return null;
      }
   }

   /**
    * Notifies the extension manager when bundles are started or stopped.
    */
   private static class PluginBundleListener implements BundleListener {
      private static final String MANIFEST_FILE_URI = "/plugin.xml";

      @Override
      public void bundleChanged(BundleEvent event) {
         Bundle bundle = event.getBundle();
         int eventType = event.getType();

         switch (eventType) {
            case BundleEvent.STARTED:
               // A failure for one started bundle is logged and not thrown back into the
               // framework's event delivery. Stop events are not wrapped this way.
               try {
                  bundleStarted(bundle);
               } catch (Exception e) {
                  if (_logger.isErrorEnabled()) {
                     _logger.error("Error from bundleStarted: " + event.getBundle(), e);
                  }
               }
            break;
            case BundleEvent.STOPPED:
               bundleStopped(bundle);
            break;
            // Other events are ignored.
            case BundleEvent.INSTALLED:
            case BundleEvent.LAZY_ACTIVATION:
            case BundleEvent.RESOLVED:
            case BundleEvent.STARTING:
            case BundleEvent.STOPPING:
            case BundleEvent.UNINSTALLED:
            case BundleEvent.UNRESOLVED:
            case BundleEvent.UPDATED:
            default:
         }
      }

      private void bundleStarted(Bundle bundle) throws Exception {
         // prepare params to call extensionManager.bundleStarted(bundleInfo, url)
         BundleInfo bundleInfo = getBundleInfo(bundle);
         // getEntry returns null when the bundle has no plugin.xml at its root, and that null is
         // passed on unchanged.
         URL url = bundle.getEntry(MANIFEST_FILE_URI);

         ExtensionManager.getInstance().bundleStarted(bundleInfo, url);
      }

      private void bundleStopped(Bundle bundle) {
         BundleInfo bundleInfo = getBundleInfo(bundle);
         ExtensionManager.getInstance().bundleStopped(bundleInfo);
      }

      private BundleInfo getBundleInfo(Bundle bundle) {
         Dictionary<?, ?> headers = bundle.getHeaders();

         // This is the raw header value, so any directives after the name stay in the string.
         String symbolicName = (String) headers.get("Bundle-SymbolicName");
         String version = (String) headers.get(BundleInfoLoader.BUNDLE_VERSION);
         String contextPath = (String) headers.get(BundleInfoLoader.WEB_CONTEXT_PATH);

         File bundleFile = new File(bundle.getLocation());

         String exportPackage = (String) headers.get("Export-Package");
         String importPackage = (String) headers.get("Import-Package");

         return new BundleInfo(symbolicName, version, contextPath, bundleFile,
                  exportPackage, importPackage);
      }
   }
}
