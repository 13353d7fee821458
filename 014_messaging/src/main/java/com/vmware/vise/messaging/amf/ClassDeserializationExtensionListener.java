/*
 * Allows deserialization of classes from the packages that plugin bundles export, in response to
 * plugin package events. On each event other than an undeploy it first scans the registered
 * ServletContext services and records, per bundle symbolic name, the id of the first MessageBroker
 * bean in that bundle's Spring web context; this map is kept across events and only grows. For
 * each package not excluded it reads the manifests under its plugins directory, unions their
 * exported packages plus com.vmware, passes them to the optional validator helper, and adds a
 * wildcard pattern per package to the ClassDeserializationValidator of each broker found for one
 * of those bundles. The excluded-package set must be set before an event carrying packages
 * arrives; without a bundle context no brokers are found and only the helper receives packages.
 */
package com.vmware.vise.messaging.amf;

import com.vmware.vise.extensionfw.BundlePackageInfo;
import com.vmware.vise.extensionfw.ExtensionListener;
import com.vmware.vise.extensionfw.PluginPackageEvent;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.util.io.StreamUtil;
import com.vmware.vise.util.serialization.ClassDeserializationValidatorHelper;

import flex.messaging.MessageBroker;
import flex.messaging.validators.ClassDeserializationValidator;
import flex.messaging.validators.DeserializationValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.springframework.web.context.ConfigurableWebApplicationContext;

/**
 * A listener to add custom amf package deserialization extension points.
 */
public class ClassDeserializationExtensionListener implements ExtensionListener,
                                                              BundleContextAware {

   /**
    * Subdirectory of a plugin package directory that holds its bundles, either as jar or war files
    * or as exploded directories.
    */
   private static final String PLUGINS_URI = "plugins";

   /**
    * Manifest location inside an exploded bundle directory.
    */
   private static final String MANIFEST_URI = "META-INF/MANIFEST.MF";

   /**
    * Servlet context attribute under which the Spring web application context of the servlet named
    * springServlet is expected; web bundles without it get no broker entry.
    */
   private static final String FRAMEWORK_APP_CONTEXT = "org.springframework." +
         "web.servlet.FrameworkServlet.CONTEXT.springServlet";

   private static final Log _logger = LogFactory.getLog(
         ClassDeserializationExtensionListener.class);

   /**
    * Maps bundle symbolic name to MessageBroker bean id; filled by processWebBundles and never
    * cleared, so each bundle is resolved at most once.
    */
   private Map<String, String> _webBundlesToMessageBrokerIdMap =
         new HashMap<>();

   private BundleContext _bundleContext;

   private ClassDeserializationValidatorHelper
         _classDeserializationValidatorHelper;

   /**
    * Plugin package ids for which no patterns are added; must be non-null whenever an event
    * carries packages.
    */
   private Set<String> _excludedPluginPackageIds;

   public void setBundleContext(BundleContext bundleContext) {
      _bundleContext = bundleContext;
   }

   public void setClassDeserializationValidatorHelper(
         ClassDeserializationValidatorHelper classDeserializationValidatorHelper) {
      _classDeserializationValidatorHelper = classDeserializationValidatorHelper;
   }

   public void setExcludedPluginPackages(Set<String> excludedPluginPackages) {
      _excludedPluginPackageIds = excludedPluginPackages;
   }

   @Override
   public void handleEvent(PluginPackageEvent event) throws Exception {
      // Undeploy events neither add nor remove patterns.
      if ("pluginPackageUndeployed".equals(event.getType())) {
         return;
      }

      // Collect the message broker ids of the web bundles on every event.
      processWebBundles();

      PluginPackageInfo[] packages = event.getPluginPackageInfos();
      // With no packages nothing more happens, but the broker map has already been refreshed.
      if (packages == null || packages.length == 0) {
         return;
      }
      for (PluginPackageInfo info : packages) {
         if (_excludedPluginPackageIds.contains(info.getId())) {
            continue;
         }
         File pkgDir = info.getDirectory();

         // Keyed by bundle symbolic name; a package with no plugins directory or no readable
         // manifests yields an empty map and is skipped.
         Map<String, BundlePackageInfo> packageInfoMap =
               getBundleExportedPackages(pkgDir);
         if (packageInfoMap.isEmpty()) {
            continue;
         }

         Set<String> allExportedPackages = new HashSet<>();
         final List<String> bundlesWithMessageBrokers = new ArrayList<>();

         for (Map.Entry<String, BundlePackageInfo> entry :
               packageInfoMap.entrySet()) {
            String symbolicName = entry.getKey();
            // Every bundle contributes its exports to the shared set, but only bundles with a
            // broker entry receive broker patterns.
            if (_webBundlesToMessageBrokerIdMap.containsKey(symbolicName)) {
               bundlesWithMessageBrokers.add(symbolicName);
            }
            allExportedPackages.addAll(entry.getValue().getExportPackages());
         }

         // com.vmware is added for every package, so each broker also receives com.vmware.*.
         allExportedPackages.add("com.vmware");

         // Register all allowed packages with the validator helper
         if (_classDeserializationValidatorHelper != null) {
            // The helper receives plain package names, not the wildcard patterns built below.
            _classDeserializationValidatorHelper
                  .addAllowClassPatterns(allExportedPackages);
         }

         // If there is a MessageBroker for the particular bundle, register the class
         // pattern.
         for (String bundleName : bundlesWithMessageBrokers) {
            String msgBrokerId =
                  _webBundlesToMessageBrokerIdMap.get(bundleName);
            // The id is the Spring bean name recorded earlier; if no broker is registered under
            // it, the bundle is logged and skipped.
            MessageBroker msgBroker =
                  MessageBroker.getMessageBroker(msgBrokerId);
            if (msgBroker == null) {
               _logger.error("Failed to find message broker for id "
                     + msgBrokerId);
               continue;
            }
            DeserializationValidator validator =
                  msgBroker.getDeserializationValidator();
            ClassDeserializationValidator classDeserializationValidator = null;
            // A broker with no validator gets a new ClassDeserializationValidator, initialized
            // with the broker id and no properties and installed before any pattern is added.
            if (validator == null) {
               classDeserializationValidator = new ClassDeserializationValidator();
               classDeserializationValidator.initialize(msgBrokerId, null);
               msgBroker.setDeserializationValidator(
                     classDeserializationValidator);
            } else if(validator instanceof ClassDeserializationValidator) {
               classDeserializationValidator =
                     (ClassDeserializationValidator) validator;
            } else {
               // Some custom validator has been configured that we
               // cannot handle.
               _logger.warn("Unrecognized DeserializationValidator defined "
                     + "for bundle " + bundleName);
               // Validators of other types are left untouched and get no patterns.
               continue;
            }
            for (String pkgName : allExportedPackages) {
               // Each package becomes a wildcard, e.g. com.acme.model becomes com.acme.model.*.
               String classPattern = pkgName + ".*";
               _logger.debug(String.format("Adding pattern %s to allow "
                     + "deserialization for message broker %s.",
                     classPattern, msgBrokerId));
               classDeserializationValidator.addAllowClassPattern(classPattern);
            }
         }
      }
   }

   private Map<String, BundlePackageInfo> getBundleExportedPackages(final File pkgDir) {
      // Returns an empty map when the plugins directory is absent.
      File pluginsDir = new File(pkgDir, PLUGINS_URI);
      if (!pluginsDir.exists()) {
         return Collections.emptyMap();
      }

      // listFiles returns null when the path is not a readable directory.
      File[] subBundles = pluginsDir.listFiles();
      if (subBundles == null) {
         return Collections.emptyMap();
      }
      Map<String, BundlePackageInfo> map = new HashMap<>(subBundles.length);
      for (File subBundle : subBundles) {
         Manifest manifest = getManifest(subBundle);
         if (manifest != null) {
            BundlePackageInfo subPkgInfo = new BundlePackageInfo(manifest);
            String subSymName = subPkgInfo.getBundleSymbolicName();
            // Bundles sharing a symbolic name overwrite one another, and entries with no readable
            // manifest are left out.
            map.put(subSymName, subPkgInfo);
         }
      }
      return map;
   }

   private void processWebBundles() {
      // Without a bundle context the scan is skipped and the existing map is used as is.
      if (_bundleContext == null) {
         _logger.error("BundleContext is null in " +
               "ClassDeserializationExtensionListener!");
         return;
      }

      ServiceReference[] registrations = null;
      try {
         // Every bundle that registered a ServletContext service is treated as a web bundle; the
         // null filter selects all of them.
         registrations = _bundleContext.getAllServiceReferences(
               ServletContext.class.getName(), null);
      } catch (Exception e) {
         _logger.error("Failed to get web application bundles.", e);
         return;
      }
      // The OSGi registry returns null rather than an empty array when no service matches.
      if (registrations == null) {
         _logger.error("Failed to find any web application bundles.");
         return;
      }
      for (ServiceReference  registration : registrations) {
         String symbolicName = null;
         String webAppContext = null;
         boolean serviceObtained = false;
         try {
            // Check if the bundle has a specialized message broker
            // associated with it through Spring BlazeDS integration
            symbolicName = registration.getBundle().getSymbolicName();
            // Bundles with no symbolic name, or whose name starts with com.vmware.vsphere.client.,
            // are never mapped; already mapped bundles are not looked up again.
            if (symbolicName == null || symbolicName.startsWith(
                  "com.vmware.vsphere.client.")) {
               continue;
            }
            if (_webBundlesToMessageBrokerIdMap.containsKey(symbolicName)) {
               continue;
            }

            ServletContext appContext = (ServletContext)
                  _bundleContext.getService(registration);
            // Set right after getService, so the finally block releases only a service that was
            // actually acquired.
            serviceObtained = true;
            webAppContext = appContext.getContextPath();
            ConfigurableWebApplicationContext springAppContext =
                  (ConfigurableWebApplicationContext) appContext
                        .getAttribute(FRAMEWORK_APP_CONTEXT);
            if (springAppContext == null || symbolicName == null) {
               _logger.debug(String.format("Spring BlazeDS integration not "
                     + "supported for bundle '%s' with web context '%s'.",
                     symbolicName, webAppContext));
               continue;
            }

            // Only the first bean name is used when the context defines several MessageBroker
            // beans.
            String[] beanNames =
                  springAppContext.getBeanNamesForType(MessageBroker.class);
            if (beanNames == null || beanNames.length == 0) {
               continue;
            }

            // Use the first MessageBroker bean defined in the context.
            String brokerId = beanNames[0];
            _webBundlesToMessageBrokerIdMap.put(symbolicName, brokerId);
         } catch (Exception e) {
            String error = String
                  .format("Failed to process bundle %s for '%s' web application.",
                        symbolicName, webAppContext);
            _logger.error(error, e);
         } finally {
            // Releasing in finally keeps the service usage balanced even when a continue or an
            // exception ends the iteration early.
            if (serviceObtained) {
               _bundleContext.ungetService(registration);
            }
         }
      }
   }

   /**
    * Return the bundle Manifest for a bundle.
    */
   private Manifest getManifest(File bundle) {
      Manifest manifest = null;

      try {
         // Exploded directories are read from META-INF/MANIFEST.MF, jar and war files through
         // JarFile, and any other file yields null.
         if (bundle.isDirectory()) {
            File manifestFile = new File(bundle, MANIFEST_URI);
            if (manifestFile.exists()) {
               FileInputStream manifestIs = new FileInputStream(manifestFile);
               try {
                  manifest = new Manifest();
                  manifest.read(manifestIs);
               } finally {
                  StreamUtil.close(manifestIs);
               }
            }
         } else {
            String bundleName = bundle.getName();
            if (bundleName.endsWith(".jar") ||
                bundleName.endsWith(".war")) {
               // Bundle is a Jar
               JarFile jar = new JarFile(bundle);
               try {
                  // May be null for an archive without a manifest, in which case the bundle is
                  // skipped by the caller.
                  manifest = jar.getManifest();
               } finally {
                  StreamUtil.close(jar);
               }
            }
         }
      } catch (IOException ex) {
         // I/O errors are logged and null is returned, so one unreadable bundle does not stop the
         // scan of the rest.
         _logger.error("Error loading bundle manifest for " +
               bundle.getName(), ex);
         manifest = null;
      }

      return manifest;
   }

}
