/*
 * Turns TC-KISS application events into plugin load and unload calls on ExtensionManager. An added
 * application is loaded only when every application named in its dependencies already has an entry
 * in _bundles; otherwise it waits in _queue. After each direct load attempt the queue is
 * rescanned, so waiting plugins load once their dependencies are in. A removed application is
 * dropped from both collections and its bundle stopped. afterPropertiesSet subscribes to the
 * registry, so setRegistry must run before it; destroy unsubscribes.
 */
package com.vmware.vise.extensionfw.impl;

import com.vmware.tckiss.core.Application;
import com.vmware.tckiss.core.ApplicationEvent;
import com.vmware.tckiss.core.ApplicationListener;
import com.vmware.tckiss.core.Registry;
import com.vmware.tckiss.core.RegistryAware;
import com.vmware.vise.extensionfw.BundleInfo;
import com.vmware.vise.extensionfw.ExtensionManager;
import com.vmware.vise.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Listens for TC-KISS application events:
 *  1. When an application is added, its plugin is loaded. Plugins whose
 *     dependencies are not loaded yet are queued until they are.
 *  2. When an application is removed, its plugin is unloaded.
 */
public class TcKissPluginLoader implements ApplicationListener,
                                           DisposableBean,
                                           InitializingBean,
                                           JeePluginLoader,
                                           RegistryAware {
   private static final Log               _logger = LogFactory
                                                        .getLog(TcKissPluginLoader.class);
   
   private Registry _registry;
   
   /**
    * A key here is what marks a dependency as satisfied, and only a plugin whose bundleStarted
    * call returned is added.
    */
   private Map<Application, BundleInfo> _bundles = new HashMap<Application, BundleInfo>();
   /**
    * Applications waiting for dependencies; CopyOnWriteArrayList lets processQueue iterate a
    * snapshot while removing entries.
    */
   private List<Application> _queue = new CopyOnWriteArrayList<Application>();
   
   @Override
   public void setRegistry(Registry registry) {
      _registry = registry;
   }
   
   @Override
   public void onApplicationEvent(ApplicationEvent evt) {
      Application app = evt.getApplication();
      String type = evt.getType();
      
      if ("addApplication".equals(type)) {
         String[] depends = app.getDependencies();
         if (depends != null) {  
            for (String depend : depends) {
               // Each dependency name is resolved through the registry; one unloaded dependency is
               // enough to queue the whole application.
               if (!_bundles.containsKey(_registry.getApplication(depend))) {
                  queuePlugin(app);
                  return;
               }
            }           
         }
         loadPlugin(app);
         // Rescans the queue even if loadPlugin failed, in which case no waiting plugin becomes
         // ready.
         processQueue();
      } else if ("removeApplication".equals(type)) {
         unloadPlugin(app);
      }
   }
   
   private File getApplicationPluginDir(Application app) { 
      String catalinaBase = System.getProperty("catalina.base");
      // With context path "/a/b" and catalina.base "/srv", this gives "a#b" and the directory
      // "/srv/webapps/a#b".
      String contextPath = app.getContextPath()
                              .replaceFirst("/", "")
                              .replace("/", "#");
      
      String webappPath = "%s/%s/%s";
      
      // First try webapps
      File dir = new File(String.format(webappPath, catalinaBase, "webapps", contextPath));
      // Otherwise fall back to wtpwebapps
      if (!dir.exists()) { 
         // If neither directory exists, the wtpwebapps path is returned and loadPlugin then finds
         // no plugin.xml.
         dir = new File(String.format(webappPath, catalinaBase, "wtpwebapps", contextPath));
      }
      return dir;
   }
   
   private void queuePlugin(Application app) {
      _queue.add(app);
   }
   
   /**
    * If B waits for A and C for B, loading A lets this load B, and the recursive call then loads
    * C.
    */
   private void processQueue() {
      for (Application app : _queue) {
         String[] depends = app.getDependencies();
         // Queued applications always have dependencies, since queuePlugin is called only inside
         // the dependency check in onApplicationEvent.
         if (depends != null) {  
            for (String depend : depends) {
               if (!_bundles.containsKey(_registry.getApplication(depend))) {
                  // Marks this entry as not ready so it is skipped below and stays queued.
                  app = null;
                  break;
               }
            }
         
            if (app != null) {
               // After one load the method recurses on a fresh snapshot and returns, so the stale
               // snapshot is not used again.
               _queue.remove(app);
               loadPlugin(app);
               processQueue();
               return;
            }
         }
      }
   }
   
   private void loadPlugin(Application app) {
      // Get plugin dir
      File pluginDir = getApplicationPluginDir(app);
        
      // Check if valid plugin
      File plugin = new File(pluginDir, "plugin.xml");
      // Without plugin.xml nothing is added to _bundles, so applications depending on this one
      // stay queued.
      if (!plugin.exists()) {
         _logger.warn("Directory" + pluginDir +
             " is not a plugin (no plugin.xml file).");
         return;
      }
      
      BundleInfo bi;
      BundleInfoLoader bundleInfoLoader = new BundleInfoLoader();
      try {
         bi = bundleInfoLoader.getBundleInfo(pluginDir);

         // A null result is treated as the directory having no MANIFEST.MF file.
         if(bi == null) {
            _logger.error("Directory " + pluginDir + " does not have a MANIFEST.MF file.");
            return;
         }
         if (StringUtil.isNullOrEmpty(bi.getContextPath())) {
            _logger.warn("Context path from bundle's MANIFEST.MF was null, " +
                "will just use the directory name - " + pluginDir.getName());
            // The directory name stands in as context path: "a#b" for a directory
            // "/srv/webapps/a#b".
            bi.setContextPath(pluginDir.getName());
         }
      } catch (IOException e) {
         _logger.error("Could not load plugin at " + pluginDir, e);
         return;
      }
      
      _logger.info("Loading plugin from: " + pluginDir);
      
      try {
         // The URL points at the plugin.xml file itself, not at the directory.
         URL pluginUrl = plugin.toURI().toURL();
         
         // Load plugin
         ExtensionManager.getInstance().bundleStarted(bi, pluginUrl);
         
         // Add plugin to list
         _bundles.put(app, bi);
         
         // Reached only when bundleStarted returns normally; an exception leaves the application
         // out of _bundles.
         _logger.info("Successfully loaded plugin from: " + pluginDir);
      } catch (Exception e) {
         _logger.error("Could not load plugin", e);
      }
   }
   
   private void unloadPlugin(Application app) {
      File pluginDir = getApplicationPluginDir(app);
      
      // Remove plugin from list
      BundleInfo info = _bundles.remove(app);
      // Removing from the queue too keeps a removed application that was waiting on dependencies
      // from loading later.
      _queue.remove(app);
      
      // info is null when the application was never loaded; bundleStopped is still called and any
      // exception is logged.
      try {
         // Unload plugin
         ExtensionManager.getInstance().bundleStopped(info);
         _logger.info("Successfully unloaded plugin from: " + pluginDir);
      } catch (Exception e) {
         _logger.error("Could not unload plugin", e);
      }
   }

   @Override
   public File getWebAppsDir() {
      // The same folder SimpleTomcatBundleDeployer copies war files into.
      return new File(System.getProperty("catalina.base"), "webapps");
   }

   /**
    * The container deploys the web archives copied into the web applications folder and reports
    * them as added applications; this loads the queued plugins whose dependencies are met.
    */
   @Override
   public void startPluginLoaderTask() {
      processQueue();
   }

   /**
    * Removes the archive from the web applications folder, so the container undeploys it.
    */
   @Override
   public void pluginUndeployed(String archiveName) {
      File archive = new File(getWebAppsDir(), archiveName);
      // Only a regular file is deleted; a missing name does nothing, and a failed delete is logged
      // rather than thrown.
      if (archive.isFile() && !archive.delete()) {
         _logger.warn("Could not delete " + archive);
      }
   }

   /**
    * Spring calls this after setRegistry has run, so _registry is set here.
    */
   @Override
   public void afterPropertiesSet() throws Exception {
      // Listen to added and removed application events
      _registry.addApplicationListener(this);
   }

   @Override
   public void destroy() throws Exception {
      _registry.removeApplicationListener(this);
   }

}
