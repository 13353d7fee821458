/*
 * Widens the set of classes the Flex message brokers may deserialize whenever plugin packages are
 * deployed. On each event that is not an undeploy, processWebBundles first scans every
 * ServletContext service in the OSGi registry and records, for each web bundle's symbolic name,
 * the first Spring bean name of MessageBroker type, and this map only grows across events. Each
 * plugin that is not excluded then has the manifests in its plugins folder read, and their
 * exported packages become allow patterns for the default broker. They are also added, as
 * "package.*", to the brokers of those of the plugin's bundles that are recorded web bundles.
 * setBundleContext and setExcludedPluginPackages must run before events arrive.
 */
package com.vmware.vise.vim.amf;

import com.vmware.vise.extensionfw.BundlePackageInfo;
import com.vmware.vise.extensionfw.BundleUtil;
import com.vmware.vise.extensionfw.ExtensionListener;
import com.vmware.vise.extensionfw.PluginPackageEvent;
import com.vmware.vise.extensionfw.PluginPackageInfo;

import flex.messaging.MessageBroker;
import flex.messaging.validators.ClassDeserializationValidator;
import flex.messaging.validators.DeserializationValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.springframework.web.context.ConfigurableWebApplicationContext;

/**
 * Adds classes which should be allowed for deserialization
 */
public class ClassDeserializationExtensionListener implements
   ExtensionListener, BundleContextAware {

/**
 * Subfolder of a plugin directory that holds its bundles, either as jar or war files or as
 * exploded directories.
 */
private static final String PLUGINS_URI = "plugins";
/**
 * Location of the manifest inside an exploded bundle directory.
 */
private static final String MANIFEST_URI = "META-INF/MANIFEST.MF";
/**
 * Servlet context attribute under which Spring's framework servlet named "springServlet" publishes
 * its web application context, and web apps without it are skipped.
 */
private static final String FRAMEWORK_APP_CONTEXT =
   "org.springframework.web.servlet.FrameworkServlet.CONTEXT.springServlet";
private static final Log _logger = LogFactory
   .getLog(ClassDeserializationExtensionListener.class);

/**
 * Maps a bundle symbolic name to the bean name of its MessageBroker, which is also used as the
 * broker id; processWebBundles fills it, handleEvent reads it, and nothing removes entries.
 */
private Map<String, String> _webBundlesToMessageBrokerIdMap = new HashMap<String, String>();

/**
 * Stays null until setBundleContext runs, and while it is null processWebBundles only logs and no
 * web bundle is ever matched.
 */
private BundleContext _bundleContext = null;

/**
 * Set bundle context
 *
 * @param bundleContext context
 */
public void setBundleContext(BundleContext bundleContext) {
   _bundleContext = bundleContext;
}

/**
 * Has no null check, so it has to be set before any event that carries plugin packages.
 */
private Set<String> _excludedPluginPackageIds;

/**
 * Set excludedPluginPackageIds with a set of packages that are excluded
 *
 * @param excludedPluginPackageIds set of excluded packages
 */
public void setExcludedPluginPackages(Set<String> excludedPluginPackageIds) {
   _excludedPluginPackageIds = excludedPluginPackageIds;
}

/**
 * Handles the plugin package event.
 *
 * @param pluginEvent the plugin package event
 * @throws Exception any exception
 */
@Override
public void handleEvent(PluginPackageEvent pluginEvent) throws Exception {
   // Undeploy events are ignored, and patterns added for earlier deployments are never removed by
   // this class.
   if("pluginPackageUndeployed".equals(pluginEvent.getType())) {
      return;
   }

   // Refreshed before plugins are examined so that web apps registered since the last event can be
   // matched below.
   processWebBundles();

   PluginPackageInfo[] pluginPackageInfos = pluginEvent.getPluginPackageInfos();
   if(pluginPackageInfos == null || pluginPackageInfos.length == 0) {
      return;
   }

   for(PluginPackageInfo pluginPackageInfo : pluginPackageInfos) {
      if(_excludedPluginPackageIds.contains(pluginPackageInfo.getId())) {
         continue;
      }

      Map<String, BundlePackageInfo> bundleExportedPackagesMap =
            getBundleExportedPackages(pluginPackageInfo.getDirectory());

      // A plugin without a plugins folder or without readable manifests adds no patterns at all.
      if(bundleExportedPackagesMap.isEmpty()) {
         continue;
      }

      // Get all exported packages that should be allowed to be deserialized
      // All classes starting with one of these packages, will be allowd.
      Set<String> allowClassPatterns = new HashSet<String>();
      List<String> webBundleNames = new ArrayList<String>();
      for(Map.Entry<String, BundlePackageInfo> entry : bundleExportedPackagesMap.entrySet()) {
         String bundleName = entry.getKey();
         // Only bundles of this plugin that are also recorded web apps get their own broker
         // updated.
         if(_webBundlesToMessageBrokerIdMap.containsKey(bundleName)) {
            webBundleNames.add(bundleName);
         }

         // Exported packages of every bundle of the plugin, web or not, go into the shared pattern
         // set used for each broker below.
         allowClassPatterns.addAll(entry.getValue().getExportPackages());
      }


      // Always allow classes under com.vmware.
      allowClassPatterns.add("com.vmware");

      // Add all exported packages to the default broker
      BundleUtil.addAllowClassPatternToDefaultMessageBroker(allowClassPatterns);


      for(String bundleName : webBundleNames) {

         String brokerId = _webBundlesToMessageBrokerIdMap.get(bundleName);
         MessageBroker messageBroker = MessageBroker.getMessageBroker(brokerId);
         // A broker id with no live broker is logged and that bundle is skipped, while the
         // remaining bundles are still updated.
         if(messageBroker == null) {
            _logger.error("Failed to find message broker for id " + brokerId);
            continue;
         }

         DeserializationValidator deserializationValidator = null;
         ClassDeserializationValidator classValidator = null;

         deserializationValidator = messageBroker.getDeserializationValidator();

         // A broker with no validator gets a new class validator, initialized with its id and
         // installed, so later events find it through the instanceof branch.
         if(deserializationValidator == null) {
            classValidator = new ClassDeserializationValidator();
            classValidator.initialize(brokerId, null);
            messageBroker.setDeserializationValidator(classValidator);
         }
         else if(deserializationValidator instanceof ClassDeserializationValidator) {
            classValidator = ((ClassDeserializationValidator )deserializationValidator);
         }
         else {
            // A validator of any other type is left untouched and this bundle receives no
            // patterns.
            _logger.warn("Unrecognized DeserializationValidator defined for bundle " +
               bundleName);
            continue;
         }

         for(String pattern : allowClassPatterns) {
            // For example, the exported package "a.b" is added as the pattern "a.b.*".
            String allowPattern = pattern + ".*";
            _logger.debug(String.format("Adding pattern %s to allow deserialization " +
               "for message broker %s.", allowPattern, brokerId));
            classValidator.addAllowClassPattern(allowPattern);
         }
      }


   }

}

/**
 * Get the list of exported pakages for every plugin bundle
 *
 * @param pluginDirectory
 * @return map with bundle name as key and BundlePackageInfo as value
 */
private Map<String, BundlePackageInfo> getBundleExportedPackages(File pluginDirectory) {

   File pluginsDir = new File(pluginDirectory, PLUGINS_URI);
   // A missing plugins folder yields an empty map, which handleEvent skips.
   if(!pluginsDir.exists()) {
      return Collections.emptyMap();
   }

   File[] bundles = pluginsDir.listFiles();

   // listFiles returns null when the path is not a directory or cannot be read.
   if(bundles == null) {
      return Collections.emptyMap();
   }

   Map<String, BundlePackageInfo> result =
      new HashMap<String, BundlePackageInfo>(bundles.length);

   for(File bundle : bundles) {
      Manifest manifest = getManifest(bundle);
      // Files other than jar or war, directories without a manifest, and unreadable bundles are
      // skipped.
      if(manifest == null) {
         continue;
      }

      BundlePackageInfo packageInfo = new BundlePackageInfo(manifest);
      // If two bundles share a symbolic name, the one listed later replaces the earlier one, and
      // listFiles gives no guaranteed order.
      result.put(packageInfo.getBundleSymbolicName(), packageInfo);
   }

   return result;
}

/**
 * Get the list of web bundles with message brokers
 */
private void processWebBundles() {

   if(_bundleContext == null) {
      _logger.error("BundleContext is null in ClassDeserializationExtensionListener!");
      return;
   }

   ServiceReference[] webApps = null;
   try {
      // A null filter returns every registered ServletContext service.
      webApps = _bundleContext.getAllServiceReferences(ServletContext.class.getName(), null);
   } catch (Exception e) {
      _logger.error("Failed to get web application bundles.", e);
      return;
   }

   // getAllServiceReferences returns null rather than an empty array when nothing matches.
   if(webApps == null) {
      _logger.error("Failed to find any web application bundles.");
      return;
   }

   // for every web application get it's message broker if there is one
   for(ServiceReference webApp : webApps) {

      Bundle bundle = null;
      String bundleName = null;
      String webContext = null;
      String[] beanNamesForType = null;
      boolean serviceObtained = false;

      try {
         bundle = webApp.getBundle();
         bundleName = bundle.getSymbolicName();

         // Skips bundles without a symbolic name, those under the fixed client prefix and those
         // already mapped, so each web bundle is inspected at most once while the listener lives.
         if( bundleName == null ||
             bundleName.startsWith("com.vmware.vsphere.client.") ||
             _webBundlesToMessageBrokerIdMap.containsKey(bundleName) ) {
            continue;
         }

         ServletContext servletContext = (ServletContext )_bundleContext.getService(webApp);
         // Set only after getService returns, so the finally block releases the service only when
         // it was actually obtained, including on each continue.
         serviceObtained = true;
         webContext = servletContext.getContextPath(); // needed only for logging
         ConfigurableWebApplicationContext springContext =
               (ConfigurableWebApplicationContext )servletContext .getAttribute(FRAMEWORK_APP_CONTEXT);

         // Web apps not run through a Spring framework servlet under that attribute cannot expose
         // a broker bean and are skipped.
         if(springContext == null || bundleName == null) {
            _logger.debug(String.format("Spring BlazeDS integration not supported for bundle '%s' " +
               "with web context '%s'.", bundleName, webContext));
            continue;
         }

         beanNamesForType = springContext.getBeanNamesForType(MessageBroker.class);
         if(beanNamesForType == null || beanNamesForType.length == 0) {
            continue;
         }

      } catch (Exception e) {
         _logger.error(String.format("Failed to process bundle %s for '%s' web application.",
            bundleName, webContext), e);
         // A bundle that failed is not recorded, so it is inspected again on the next event.
         continue;
      } finally {
         if (serviceObtained) {
            _bundleContext.ungetService(webApp);
         }
      }


      // Reached only when the try block ends without continue; with beans ["b1", "b2"], the bundle
      // maps to "b1".
      _webBundlesToMessageBrokerIdMap.put(bundleName, beanNamesForType[0]);
   }

}

/**
 * Get the bundle manifest.
 */
private Manifest getManifest(File bundleFile) {
   Manifest manifest = null;
   try {
      // An exploded bundle yields null when META-INF/MANIFEST.MF does not exist.
      if (bundleFile.isDirectory()) {
         File manifestFile = new File(bundleFile, MANIFEST_URI);
         if (manifestFile.exists()) {
            InputStream inputStream = new FileInputStream(manifestFile);
            try {
               manifest = new Manifest();
               manifest.read(inputStream);
            } finally {
               inputStream.close();
            }
         }

      } else {
         String bundleFileName = bundleFile.getName();
         // Only jar and war files are opened, and getManifest returns null for an archive without
         // a manifest.
         if (bundleFileName.endsWith(".jar") || bundleFileName.endsWith(".war")) {
            JarFile jar = new JarFile(bundleFile);
            try {
               manifest = jar.getManifest();
            } finally {
               jar.close();
            }
         }
      }
   } catch (IOException e) {
      // An unreadable bundle is logged and treated as having no manifest, so the caller skips it.
      _logger.error("Error loading bundle manifest for " + bundleFile.getName(), e);
      manifest = null;
   }
   return manifest;
}

}
