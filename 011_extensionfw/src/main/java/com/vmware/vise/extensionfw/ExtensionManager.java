package com.vmware.vise.extensionfw;

import com.vmware.vise.extensionfw.compatibility.CompatibilityStatus;
import com.vmware.vise.extensionfw.compatibility.PluginPackageCompatibilityService;
import com.vmware.vise.extensionfw.impl.BundleInfoLoader;
import com.vmware.vise.extensionfw.impl.ExtensionMetadataParser;
import com.vmware.vise.extensionfw.impl.ExtensionObjectParser;
import com.vmware.vise.extensionfw.impl.ExtensionSorter;
import com.vmware.vise.extensionfw.impl.Filterer;
import com.vmware.vise.extensionfw.impl.OsgiUsageValidationService;
import com.vmware.vise.extensionfw.impl.PackageDeployData;
import com.vmware.vise.extensionfw.impl.PackageManifest;
import com.vmware.vise.extensionfw.impl.PackageManifestParser;
import com.vmware.vise.extensionfw.impl.PackagesDeployer;
import com.vmware.vise.extensionfw.impl.PluginManifest;
import com.vmware.vise.extensionfw.impl.PluginManifestParser;
import com.vmware.vise.extensionfw.impl.TemplateInfo;
import com.vmware.vise.extensionfw.impl.TemplateInstanceInfo;
import com.vmware.vise.extensionfw.impl.TemplateInstantiator;
import com.vmware.vise.extensionfw.impl.TemplateMerger;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.serialization.ClassDeserializationValidatorHelper;
import com.vmware.vise.util.service.ClassLoaderService;
import com.vmware.vise.util.service.ServiceListener;
import com.vmware.vise.util.service.ServiceRegistry;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Takes care of managing plug-ins.
 *
 */
public class ExtensionManager {
    /**
    * keys for the metadata added to extension info.
    */
   private static final String PLUGIN_PACKAGE_NAME = "pluginPackageName";
   private static final String PLUGIN_PACKAGE_ID = "pluginPackageId";

   /**
    * Deployment status key for plugin package metadata.
    */
   private static final String DEPLOYMENT_STATUS_KEY = "deploymentStatus";

   /**
    * Compatibility status key for plugin package metadata.
    */
   private static final String COMPATIBILITY_STATUS_KEY = "compatibilityStatus";

   /**
    * The name of the plugin manifest file.
    */
   public final static String PLUGIN_MANIFEST_NAME = "plugin.xml";

   /**
    * The name of the manifest file describing a plugin package.
    */
   public final static String PACKAGE_MANIFEST_URI = "plugin-package.xml";

   /**
    * Old manifest name for package manifest.
    */
   private final static String LEGACY_PACKAGE_MANIFEST_URI = "pluginPackage.xml";

   /**
    * The local name of the manifest file describing a plugin package.
    * It takes precedence over the other manifest names.
    */
   private final static String PACKAGE_MANIFEST_LOCAL_URI = "pluginPackage.local.xml";

   /**
    * The plugin package identifier used for plugins that are not contained
    * in a plugin package.
    */
   private static final String DEFAULT_PLUGIN_PACKAGE_ID = "com.vmware.__defaultPluginPackage__";

   /**
    * The name of the folder containing the bundles of a plugin package.
    */
   public static final String PLUGINS_URI = "plugins";

   /**
    * The key for the vcServerGuid array in the metadata.
    */
   private static final String SERVER_GUIDS = "vcServerGuids";

   /**
    * The id of the extension point used to collect the extension filters.
    */
   private final static String FILTERS_EXTENSION_POINT = "vmware.extension.filters";

   private ClassDeserializationValidatorHelper _classDeserializationValidatorHelper;
   public void setClassDeserializationValidatorHelper(ClassDeserializationValidatorHelper
            classDeserializationValidatorHelper) {
       this._classDeserializationValidatorHelper = classDeserializationValidatorHelper;
   }

   private IExtensionObjectParser _eoParser;
   private IExtensionInfoMetadataParser _eiMetadataParser;
   /**
    * false means the flex metadata parser is used, which is the default.
    */
   private boolean _useH5MetadataParser = false;
   /**
    * Holds the latest filter property map built from the filters extension point. It is replaced
    * atomically and is null until that point is first parsed.
    */
   private final AtomicReference<Map<String, PropertyInfo>>
      _filterPropertiesMapRef = new AtomicReference<Map<String, PropertyInfo>>();

   private ServiceRegistry _serviceRegistry;
   private ClassLoaderService _classLoaderService;
   private PluginPackageCompatibilityService _pluginCompatibilityService;
   private ExtensionPersistenceProvider _persistenceProvider;

   /**
    * Each cached service list has its own lock, so invalidating or reloading one list never waits
    * on another.
    */
   private Object _extensionObjectFilterLockObj = new Object();
   private Object _filterLockObj = new Object();
   private Object _listenerLockObj = new Object();
   private Object _pluginSourceLockObj = new Object();

   private List<ExtensionObjectFilter> _extensionObjectFilters;
   private List<ExtensionFilter> _filters;
   private List<ExtensionListener> _listeners;
   private List<PluginPackageSource> _pluginSources;

   /**
    * Plugins are keyed by plugin id together with their package version.
    */
   private final ConcurrentHashMap<IdVersionPair, PluginInfo> _pluginByRef =
      new ConcurrentHashMap<IdVersionPair, PluginInfo>();
   private final ConcurrentMap<String, ExtensionPointInfo> _pointById =
      new ConcurrentHashMap<String, ExtensionPointInfo>();
   private final ConcurrentMap<String, ExtensionList> _extensionsByPointId =
      new ConcurrentHashMap<String, ExtensionList>();
   private final ConcurrentHashMap<Locale, ConcurrentHashMap<String,Object>>
      _extensionObjectMapByLocale = new ConcurrentHashMap<Locale, ConcurrentHashMap<String,Object>>();
   private final ConcurrentMap<String, TemplateInfo> _templateById =
      new ConcurrentHashMap<String, TemplateInfo>();
   private final ConcurrentMap<IdVersionPair, PackageDeployData> _packageDeployDataByRef =
      new ConcurrentHashMap<IdVersionPair, PackageDeployData>();

   /**
    * List of not deployed packages that were reported to be incompatible
    * by {@link #isPluginPackageIncompatible(IdVersionPair)}.
    */
   private List<PluginPackageInfo> _incompatiblePackages = new CopyOnWriteArrayList<PluginPackageInfo>();

   /**
    * Set of the deployed bundles.
    * Concurrently used since we can add via both {@link #deployNewPackages()}
    * and {@link #bundleStarted(BundleInfo, java.net.URL)} flows.
    */
   private Set<IdVersionPair> _deployedBundlesRefs = Collections
         .newSetFromMap(new ConcurrentHashMap<IdVersionPair, Boolean>());
   
   private OsgiUsageValidationService _usageValidationService;

   /**
    * Template instances whose template was not registered yet, each kept with the metadata it was
    * first parsed with.
    */
   private ConcurrentLinkedQueue<PendingTemplateInstanceInfo> _pendingTemplateInstances = new
          ConcurrentLinkedQueue<PendingTemplateInstanceInfo>();

   private static final Log _logger = LogFactory.getLog(ExtensionManager.class);
   
   private ExecutorService _packageDeployExecutorService;

   /**
    * Utility class to deploy the bundles.
    */
   private BundleDeployer _bundleDeployer;

   /**
    * Do not allow to externally instantiate this manager.
    *
    * @see #getInstance()
    */
   ExtensionManager() {
   }

   /**
    * Obtains the singleton instance.
    *
    * @return the singleton instance.
    */
   public static ExtensionManager getInstance() {
      return ExtensionManagerHolder._instance;
   }
   
   /**
    * Gets the package deployment executor service.
    * 
    * @return the executor service.
    */
   public ExecutorService getPackageDeployExecutorService() {
      return _packageDeployExecutorService;
   }
   
   /**
    * Sets the package deployment executor service.
    * 
    * @param executorService the executor service.
    */
   public void setPackageDeployExecutorService(final ExecutorService executorService) {
      _packageDeployExecutorService = executorService;
   }

   /**
    * Gets the bundle deployer.
    *
    * @return the bundle deployer.
    */
   public BundleDeployer getBundleDeployer() {
      return _bundleDeployer;
   }

   /**
    * Sets the bundle deployer.
    *
    * @param bundleDeployer the bundle deployer.
    */
   public void setBundleDeployer(final BundleDeployer bundleDeployer) {
      _bundleDeployer = bundleDeployer;
   }

   public void setExtensionObjectParser(final IExtensionObjectParser eoParser) {
      _eoParser = eoParser;
   }

   public void setExtensionInfoMetadataParser(final IExtensionInfoMetadataParser eiMetadataParser) {
      _eiMetadataParser = eiMetadataParser;
   }

   /**
    * Returns true if the manager uses the H5 implementation of the metadata parser,
    *   false if it uses the flex parser.
    * @return useH5MetadataParser
    */
   public boolean getUseH5MetadataParser() {
      return _useH5MetadataParser;
   }

   /**
    * Sets the manager to use the H5 implementation of the metadata parser,
    *   or the flex parser otherwise. The manager is set to use the flex parser
    *   by default.
    * Calling this method with <code>true</code> sets the util to use the H5 parser,
    *   otherwise it uses the flex one.
    * @param useH5MetadataParser
    */
   public void setUseH5MetadataParser(boolean useH5MetadataParser) {
      _useH5MetadataParser = useH5MetadataParser;
   }

   /**
    * Sets the service registry as a dependency.
    *
    * @param serviceRegistry the service registry.
    */
   public void setServiceRegistry(final ServiceRegistry serviceRegistry) {
      _serviceRegistry = serviceRegistry;

      // Each call registers another set of listeners with the registry.
      registerServiceListeners();
   }

   /**
    * Sets the class loader service as a dependency.
    *
    * @param classLoaderService the class loader service.
    */
   public void setClassLoaderService(final ClassLoaderService classLoaderService) {
      _classLoaderService = classLoaderService;
   }

   public void setCompatibilityService(
         final PluginPackageCompatibilityService compatibilityService) {
      _pluginCompatibilityService = compatibilityService;
   }

   /**
    * Registers the service listeners.
    */
   private void registerServiceListeners() {
      // Each listener only drops the cached list under its lock. The list is fetched again from
      // the registry on the next getter call, so add and remove are handled the same way.
      _serviceRegistry.registerServiceListener(ExtensionFilter.class.getName(),
            new ServiceListener() {
               public void serviceAdded(final Object serviceObj) {
                  final ExtensionManager manager = ExtensionManager.getInstance();

                  synchronized (manager._filterLockObj) {
                     manager._filters = null;
                  }
               }

               public void serviceRemoved(final Object serviceObj) {
                  final ExtensionManager manager = ExtensionManager.getInstance();

                  synchronized (manager._filterLockObj) {
                     manager._filters = null;
                  }
               }
            });

      _serviceRegistry.registerServiceListener(ExtensionListener.class.getName(),
            new ServiceListener() {
               public void serviceAdded(final Object serviceObj) {
                  final ExtensionManager manager = ExtensionManager.getInstance();

                  synchronized (manager._listenerLockObj) {
                     manager._listeners = null;
                  }
               }

               public void serviceRemoved(final Object serviceObj) {
                  final ExtensionManager manager = ExtensionManager.getInstance();

                  synchronized (manager._listenerLockObj) {
                     manager._listeners = null;
                  }
               }
            });

      _serviceRegistry.registerServiceListener(PluginPackageSource.class.getName(),
            new ServiceListener() {
               public void serviceAdded(final Object serviceObj) {

                  final ExtensionManager manager = ExtensionManager.getInstance();

                  synchronized (manager._pluginSourceLockObj) {
                     manager._pluginSources = null;
                  }
               }

               public void serviceRemoved(final Object serviceObj) {
                  final ExtensionManager manager = ExtensionManager.getInstance();

                  synchronized (manager._pluginSourceLockObj) {
                     manager._pluginSources = null;
                  }
               }
            });

      _serviceRegistry.registerServiceListener(ExtensionObjectFilter.class.getName(),
            new ServiceListener() {
               public void serviceAdded(final Object serviceObj) {
                  final ExtensionManager manager = ExtensionManager.getInstance();

                  synchronized (manager._extensionObjectFilterLockObj) {
                     manager._extensionObjectFilters = null;
                  }
               }

               public void serviceRemoved(final Object serviceObj) {
                  final ExtensionManager manager = ExtensionManager.getInstance();

                  synchronized (manager._extensionObjectFilterLockObj) {
                     manager._extensionObjectFilters = null;
                  }
               }
            });
   }

   /**
    * Deploys new plugin packages.
    *
    * @return the reference id's of plugin packages deployed.
    */
   public Set<IdVersionPair> deployNewPackages() {
      final Set<IdVersionPair> pkgRefs = new HashSet<IdVersionPair>();

      // Process each plugin source
      for (final PluginPackageSource pluginSrc : getPluginSources()) {
         try {
            // A failing source is logged, and the remaining sources are still processed.
            pkgRefs.addAll(pluginSrc.deployNewPackages());
         } catch (final Exception ex) {
            _logger.error("Error deploying plugin packages", ex);
         }
      }

      return pkgRefs;
   }

   /**
    * Adds the plugin packages. This method is used to add plugin packages along
    * with the bundles that are used for their deployment.
    *
    * @param packagesInfo PluginPackageInfo's required to be deployed.
    *
    * @return Set with the package references of the packages which were 
    * reported by the packages deployer to be successfully deployed, or which
    * were already added.
    */
   public synchronized Set<IdVersionPair> addPluginPackages(
         final PluginPackageInfo[] packagesInfo) {
      final List<PackageDeployData> pkgDeployDataList = new ArrayList<PackageDeployData>(
            packagesInfo.length);

      final Set<IdVersionPair> alreadyDeployedPackageRefs = 
         new HashSet<IdVersionPair>();
      
      // Read each of the plugin package manifests
      for (final PluginPackageInfo pkgInfo : packagesInfo) {
         try {
            final PackageDeployData pkgDeployData = getPackageDeployData(
                  pkgInfo, false);

            // A null result means the folder is not a usable package. It is skipped, and the
            // reason was already logged.
            if (pkgDeployData == null) {
               continue;
            }

            // Check whether we have a different version of this plugin package
            // loaded already. If so, decide which one to use.
            final PackageDeployData validPkgDeployData = preAddPluginPackage(
                  pkgDeployData);

            // Add the original plugin package reference to the skip deployment
            // list if this plugin package has already been deployed
            final IdVersionPair pkgRef = validPkgDeployData.getPackageRef();
            // If preAddPluginPackage chose the copy that is already registered (same or newer
            // version), its ref is in the map and the package is reported as already added instead
            // of being deployed again.
            if (_packageDeployDataByRef.containsKey(pkgRef)) {
               _logger.info("Plugin package  " + pkgRef + 
                           " is already added in ExtensionManager, skip.");
  
               alreadyDeployedPackageRefs.add(pkgRef);
               continue;
            }

            // Check the plugin package compatibility.
            if (isPluginPackageIncompatible(pkgRef)) {
               // The package is recorded at most once per ref so getAllKnownPluginPackageInfos can
               // report it as undeployed and incompatible.
               rememberPluginPackageAsIncompatible(validPkgDeployData
                     .getPackageInfo());

               _logger.warn("Plugin package " + validPkgDeployData.getPackageRef()
                     + " not deployed:" + " it is marked incompatible either in your"
                     + " setup's compatibility-matrix.xml" 
                     + " or internally in this release.");
               continue;
            }

            // Do not deploy the H5 or Flex plugins depending on
            // {@code _useH5MetadataParser}.
            if (_useH5MetadataParser && !"html".equals(
                     validPkgDeployData.getManifest().type) && 
                     !isPluginPackageCompatible(pkgRef)) {
               // In H5 mode a package is kept only if its manifest type is "html" or the
               // compatibility service marks it compatible. Without a compatibility service, every
               // non-html package is skipped here.
               _logger.info(
                     "Plugin package " + validPkgDeployData.getPackageRef()
                           + " was not deployed because attribute" + " type=\"html\" is missing, " +
                           "which is normal if this is a Flex plugin.");

               continue;
            }

            // A package that passes every check is taken off the incompatible list, so one that
            // was once reported incompatible and is now accepted no longer shows up as undeployed.
            forgetPluginPackageAsIncompatible(validPkgDeployData.getPackageInfo());

            pkgDeployDataList.add(validPkgDeployData);
         } catch (final Exception ex) {
            _logger.error("Error retrieving deployment data for the"
                  + " plugin package at " + pkgInfo.getDirectory(), ex);
         }
      }

      // Snapshot of the packages known before this batch, taken before the batch is put into the
      // map below, so the deployer can tell the new packages apart from ones that were already
      // there.
      final Set<IdVersionPair> previouslyDeployedPackages = new HashSet<
            IdVersionPair>(_packageDeployDataByRef.keySet());

      for (PackageDeployData pkgDeployData : pkgDeployDataList) {
    	 if (pkgDeployData == null) {
    		 continue;
    	 }
         // New packages are registered before deployment so that lookups made while the deploy
         // runs, such as getPackageRefsContainingBundle, can see them. Entries whose deployment
         // fails are removed again right after the deploy returns.
         _packageDeployDataByRef.put(pkgDeployData.getPackageRef(),
               pkgDeployData);
      }

      // Deploy packages
      final Set<IdVersionPair> deployedPkgRefs = PackagesDeployer.deploy(
               this._packageDeployExecutorService, this._bundleDeployer, 
               pkgDeployDataList,
               previouslyDeployedPackages, 
               this._deployedBundlesRefs);

      final List<PluginPackageInfo> deployedPkgsList = new ArrayList<PluginPackageInfo>(
            deployedPkgRefs.size());

      for (final PackageDeployData pkgDeployData : pkgDeployDataList) {
         final IdVersionPair pkgRef = pkgDeployData.getPackageRef();

         // Only packages the deployer reports as deployed stay registered. The rest are dropped,
         // so the map never keeps a package whose bundles did not deploy.
         if (!deployedPkgRefs.contains(pkgRef)) {
            _packageDeployDataByRef.remove(pkgRef);
         } else {
            deployedPkgsList.add(pkgDeployData.getPackageInfo());
         }
      }

      // Dispatch the deployed event for the deployed packages.
      dispatchPackageEvent("pluginPackageDeployed",
            deployedPkgsList.toArray(new PluginPackageInfo[0]));
      // Already-added refs are merged in only after the event is dispatched, so listeners hear
      // about newly deployed packages only, while callers still get both kinds back.
      deployedPkgRefs.addAll(alreadyDeployedPackageRefs);

      _usageValidationService.validate(
          pkgDeployDataList, _packageDeployDataByRef.values());
      
      return deployedPkgRefs;
   }

   /**
    * Indicates that a plugin package has already been installed before
    * invocations of {@link #addPlugin(URL, BundleInfo, IdVersionPair, String)},
    * so that their component bundles are not (re-)deployed.
    *
    * @param pkgInfo the plugin package info.
    */
   public synchronized void addDeployedPluginPackage(
         final PluginPackageInfo pkgInfo) {
      try {
         final PackageDeployData pkgDeployData = getPackageDeployData(pkgInfo,
               true);

         if (pkgDeployData == null) {
            _logger.warn("PackageDeployData is null for plugin package  - " +
                  pkgInfo.getDirectory());
            return;
         }
         _packageDeployDataByRef.put(pkgDeployData.getPackageRef(),
               pkgDeployData);
      } catch (final Exception ex) {
         _logger.error("Error adding deployed plugin package "
               + pkgInfo.getDirectory(), ex);
      }
   }

   /**
    * Update extension info with extension object.
    *
    * @param extensionId the id of the extension info.
    * @param extensionObjectUpdater the object updater.
    * @throws Exception
    *            If extension object creation fails.
    */
   public void
         updateExtensionObject(String extensionId,
               Callable<String> extensionObjectUpdater) throws Exception {
      // A null id or updater makes this a no-op rather than an error.
      if (extensionId == null || extensionObjectUpdater == null) {
         return;
      }
      ExtensionInfo extInfo = getExtensionInfo(extensionId);
      String objectXmlStr = extensionObjectUpdater.call();
      // we just test whether the xml is well formed here
      if (isValidXml(objectXmlStr)) {
         extInfo.setObjectXmlStr(objectXmlStr);
      } else {
         throw new RuntimeException("Malformed XML error");
      }
   }

   // try to parse the xml, if there is an error, xml is wrong
   // return false if the xml is not valid
   private boolean isValidXml(String xmlStr) {
      return XMLUtil.parseXml(xmlStr) != null;
   }
   
   
   /**
    * Called when a bundle was started or already was in ACTIVE state.
    *  
    * @param bundleInfo the bundle information.
    * @param manifestUrl the manifest URL if the bundle corresponds to a plug-in.
    * @throws IOException if the bundle corresponds to a plug-in, 
    * and the plug-in.xml cannot be loaded from manifestUrl
    */
   public void bundleStarted(final BundleInfo bundleInfo,
               final URL manifestUrl)
               throws IOException {

      // Remember deployed bundles before addPlugin() is invoked, 
      // so that addPlugin() ignores bundles deployed by 
      // addPluginPackages().
      final IdVersionPair bundleRef = bundleInfo.getBundleRef();
      boolean isNewNotDeployedBundle = false;
      // Set.add returns true only the first time a bundle ref is seen. Refs deployed by
      // addPluginPackages are already present, so only bundles started by other means count as new
      // here.
      if (_deployedBundlesRefs.add(bundleRef)) {
         // A bundle without a plugin manifest contributes no extensions. Its exported packages are
         // instead added to the deserialization allow list, once per bundle ref.
         if (manifestUrl == null) {
            BundlePackageInfo pkgInfo = new BundlePackageInfo(bundleInfo);
            // Update  ClassDeserializationValidatorHelper so that it allows the deserialization
            // of the classes exported by the bundle.
            if (_classDeserializationValidatorHelper != null) {
               _classDeserializationValidatorHelper.addAllowClassPatterns(
                     pkgInfo.getExportPackages());
            }
         } else {
            // A bundle with a plugin manifest that was not deployed before.
            isNewNotDeployedBundle = true;
         }
      }

      // If this is not the manifest bundle 
      // or if the bundle does not have a context path,
      // don't call addPlugin().
      if (manifestUrl == null || bundleInfo.getContextPath() == null) {
         return;
      }
      
      // The plugin is attached to the one package that lists this bundle. With no package the
      // plugin gets a null package ref and is never filtered out by package rules.
      final List<IdVersionPair> pkgRefs = 
         getPackageRefsContainingBundle(bundleInfo.getBundleRef()); 
      
      // Check whether the bundle is contained in more than one plugin package.
      // In this case don't process plugins within it.
      if (pkgRefs.size() > 1) {
         _logger.error("The extensions in the bundle " + bundleInfo
                  .getBundleRef()
                  + " will not be processed because it is contained in multiple"
                  + " plugin packages (" + pkgRefs + ")");
      } else {
         // Add extensions information, contributed by this bundle
         
         IdVersionPair pkgRef = pkgRefs.isEmpty() ? null : pkgRefs.get(0);

         // A duplicate plugin makes addPlugin throw IOException, which propagates to the caller
         // before any event is sent.
         boolean added = addPlugin(manifestUrl, bundleInfo, pkgRef, null);

         // Dispatch a deployed event for a newly started bundle whose plugin
         // was added.
         if (added && isNewNotDeployedBundle) {
            final PluginPackageInfo pluginPkgInfo = new PluginPackageInfo(bundleInfo.getLocation());
            pluginPkgInfo.setId(bundleInfo.getId());
            pluginPkgInfo.setVersion(bundleInfo.getVersion());
            pluginPkgInfo.setName(bundleInfo.getId());
            dispatchPackageEvent("pluginPackageDeployed",
                  new PluginPackageInfo[] {pluginPkgInfo });
         }
      }
   }

   /**
    * Called when a bundle was stopped.
    *
    * @param bundleInfo the bundle information.
    */
   public synchronized void bundleStopped(final BundleInfo bundleInfo) {
      _deployedBundlesRefs.remove(bundleInfo.getBundleRef());
      // The class loader cache and the per-locale object caches are cleared on every stop, even
      // for bundles without a context path. Otherwise extension objects created from the stopped
      // bundle's class loaders would be returned again.
      _classLoaderService.expireCache();
      // Clears the extension objects map, so new objects will be obtained from the new classLoaders.
      _extensionObjectMapByLocale.clear();

      // Plugins without a context path are not tracked.
      if (bundleInfo.getContextPath() == null) {
         return;
      }

      // Plugins are found by context path, not by bundle ref. The first plugin with an equal
      // context path is the one removed.
      final PluginInfo plugin = getPluginInfoByContextPath(bundleInfo.getContextPath());

      // Check whether the plugin is not already removed.
      if (plugin == null) {
         return;
      }

      final IdVersionPair pluginRef = plugin.getPluginRef();

      // Remove plugin.
      final PluginInfo pluginInfo = _pluginByRef.remove(pluginRef);

      // remove returns null if another caller removed the same plugin in between. The rest of the
      // cleanup then runs only once.
      if (pluginInfo == null) {
         return;
      }

      // Remove extension point(s).
      final Iterator<Map.Entry<String, ExtensionPointInfo>> itr1 = _pointById.entrySet().iterator();

      while (itr1.hasNext()) {
         final Map.Entry<String, ExtensionPointInfo> pointEntry = itr1.next();
         final ExtensionPointInfo point = pointEntry.getValue();

         // Every extension point, extension and template owned by the removed plugin goes with it.
         // Entries owned by other plugins are left in place, even if they extended or referenced
         // these points.
         if (point.getPluginRef().equals(pluginRef)) {
            itr1.remove();
         }
      }

      // Remove extension(s).
      final List<String> removedExtensionIds = new ArrayList<String>();

      final Collection<ExtensionList> extsValuesList = _extensionsByPointId.values();
      for (final ExtensionList extList : extsValuesList) {
         removedExtensionIds.addAll(extList.removeByPluginRef(pluginRef));
      }

      // Remove templates
      final Iterator<Map.Entry<String, TemplateInfo>> itr2 = _templateById.entrySet().iterator();
      while (itr2.hasNext()) {
         final Map.Entry<String, TemplateInfo> templateEntry = itr2.next();
         final TemplateInfo template = templateEntry.getValue();

         if (template.getPluginRef().equals(pluginRef)) {
            itr2.remove();
         }
      }

      // The counterpart of the deployed event of bundleStarted, for a bundle that no package
      // lists (those are reported by the package undeploy).
      if (getPackageRefsContainingBundle(bundleInfo.getBundleRef()).isEmpty()) {
         final PluginPackageInfo pluginPkgInfo = new PluginPackageInfo(bundleInfo.getLocation());
         pluginPkgInfo.setId(bundleInfo.getId());
         pluginPkgInfo.setVersion(bundleInfo.getVersion());
         pluginPkgInfo.setName(bundleInfo.getId());
         dispatchPackageEvent("pluginPackageUndeployed",
               new PluginPackageInfo[] {pluginPkgInfo });
      }
   }

   /**
    * Retrieves the extension point metadata for a specific extension point.
    *
    * @param extPointId The extension point identifier.
    *
    * @return The extension point metadata.
    */
   public ExtensionPointInfo getExtensionPointInfo(final String extPointId) {
      return _pointById.get(extPointId);
   }

   /**
    * Retrieves the combined extension point metadata for all extension points.
    *
    * @return The combined extension point metadata.
    */
   public CombinedExtensionPointInfo[] getAllCombinedExtensionPointInfos() {
	   long st = System.currentTimeMillis();
	   
	   _logger.info("Start getAllCombinedExtensionPointInfos");
	   
	   // Ensure all the relevant extensions filters have been parsed.
	   // This allow the relevant metadata to be added to the extension infos when they are retrieved.
	   getExtensionInfos(FILTERS_EXTENSION_POINT, false);

      final List<CombinedExtensionPointInfo> result = new ArrayList<CombinedExtensionPointInfo>(
            ExtensionManager.this._pointById.size());

      for (final Map.Entry<String, ExtensionPointInfo> pointEntry: _pointById.entrySet()) {
         final CombinedExtensionPointInfo combinedInfo = new
               CombinedExtensionPointInfo();

         combinedInfo.setPoint(pointEntry.getValue());
         combinedInfo.setExtensions(
               getExtensionInfos(pointEntry.getKey(), false));

         result.add(combinedInfo);
      }
      
      long diffInMs = System.currentTimeMillis() - st;
      _logger.info(String.format("End getAllCombinedExtensionPointInfos, elapsed time (ms): %d ", diffInMs));
      return result.toArray(new CombinedExtensionPointInfo[0]);
   }

   /**
    * Retrieves the extension metadata for a specific extension point.
    *
    * @param extPointId The extension point identifier.
    *
    * @return The array of extension metadata.
    */
   public ExtensionInfo[] getExtensionInfos(final String extPointId) {
      return getExtensionInfos(extPointId, true);
   }


   private ExtensionInfo[] getExtensionInfos(final String extPointId,
                                             boolean ensureFilterInfoIsUpToDate) {
      if (ensureFilterInfoIsUpToDate) {
         //  Ensure all the relevant extensions filters have been parsed.
         // This allow the relevant metadata to be added to the extension infos when they are retrieved.
         getExtensionInfos(FILTERS_EXTENSION_POINT, false);
      }

      // Do this only once
      final Set<IdVersionPair> relevantPkgsRefs = getRelevantPackagesRefs();

      final ExtensionList extsList = _extensionsByPointId.get(extPointId);

      if (extsList == null) {
         return new ExtensionInfo[0];
      }

      // sort() returns true only when the list changed since the last sort. The client parsers
      // therefore run once per change, not on every read.
      if (extsList.sort()) {
         // Call the client parsers to extend the metadata information.
         if (_eoParser != null) {
            _eoParser.parse(_pointById.get(extPointId), extsList);
         }
         
         // The flex metadata parser runs only when H5 mode is off. In H5 mode, metadata is parsed
         // on every call at the end of this method instead.
         if ((_eiMetadataParser != null) && (_useH5MetadataParser == false)) {
            // oldFpMap is null until the filters extension point has been parsed at least once.
            final Map<String, PropertyInfo> oldFpMap = _filterPropertiesMapRef.get();

            // Special case for FILTERS_EXTENSION_POINT - differs from the remaining parsing in 2 aspects:
            // 1. Compute the filters property map and try to register to it atomically
            // 2. Use the brand new filter map,
            if (FILTERS_EXTENSION_POINT.equals(extPointId)) {
               final Map<String, PropertyInfo> newFpMap = getFilterProperties(extsList);

               // compareAndSet installs the new map only if no other thread replaced it meanwhile.
               // If one did, this result is discarded and theirs is kept.
               _filterPropertiesMapRef.compareAndSet(oldFpMap, newFpMap);
               _eiMetadataParser.parse(extsList, newFpMap);
            } else {
               // Other extension points are parsed against whichever filter map is current.
               // Up-to-date filter properties therefore depend on the filters point having been
               // read first.
               _eiMetadataParser.parse(extsList, oldFpMap);
            }
         }
      }

      // Filter the extensions coming from the packages that are filtered out.
      final List<ExtensionInfo> result = new ArrayList<ExtensionInfo>();

      for (final ExtensionInfo ext : extsList) {
         if (isRelevantExtension(ext, relevantPkgsRefs)) {
            result.add(ext);
         }
      }

      // In H5 mode metadata is parsed on every call, against filter properties taken from the
      // registered ExtensionObjectFilter services.
      if (_useH5MetadataParser) {
         List<ExtensionObjectFilter> eoFilters = getExtensionObjectFilters();
         final Map<String, PropertyInfo> fpMap =
            getFilterPropertiesFromFilters(eoFilters);
         ExtensionInfo[] ret = result.toArray(new ExtensionInfo[result.size()]);

         ExtensionMetadataParser.parse(_classLoaderService, ret, fpMap);

         return ret;
      }
      return result.toArray(new ExtensionInfo[result.size()]);
   }

   /**
    * Retrieves the metadata for an extension. The extension is searched by
    * its identifier.
    *
    * @param extId The extension identifier.
    *
    * @return The extension metadata.
    */
   public ExtensionInfo getExtensionInfo(final String extId) {
      // Try to locate the extension
      final ExtensionInfo result = findExtensionInfo(extId);

      if (result == null) {
         return null;
      }

      // Check that the extension was not filtered.
      if (!isRelevantExtension(result, getRelevantPackagesRefs())) {
         return null;
      }

      return result;
   }

   /**
    * Retrieves the metadata information for a plugin.
    *
    * @param id The plugin identifier.
    *
    * @return The plugin information.
    */
   public PluginInfo getPluginInfo(final IdVersionPair id) {
      return _pluginByRef.get(id);
   }

   /**
    * Retrieves the plugins information.
    *
    * @return The array containing the plugins metadata.
    */
   public PluginInfo[] getPluginInfos() {
      // Do this only once.
      final Set<IdVersionPair> relevantPkgsRefs = getRelevantPackagesRefs();

      // Filter the plugins which are part of a plugin package that was
      // filtered out.
      final List<PluginInfo> plugins = new ArrayList<PluginInfo>(_pluginByRef
            .size());

      for (final PluginInfo plugin : _pluginByRef.values()) {
         final IdVersionPair pkgRef = plugin.getPackageRef();

         // Plugins outside any package are always returned, whatever the filters and package
         // states say.
         if (pkgRef == null || relevantPkgsRefs.contains(pkgRef)) {
            plugins.add(plugin);
         }
      }

      return plugins.toArray(new PluginInfo[0]);
   }

   /**
    * Retrieves the plugin package metadata for a given package identifier. The
    * structure of the metadata is dependent on the implementation of the
    * manager.
    *
    * @param id
    *           The plugin package identifier.
    *
    * @return The plugin package metadata.
    */
   public PluginPackageInfo getPluginPackageInfo(final IdVersionPair id) {
      final PackageDeployData pkgDeployData = _packageDeployDataByRef.get(id);

      if (pkgDeployData == null) {
         return null;
      }

      return pkgDeployData.getPackageInfo();
   }

   /**
    * Retrieves the plugin packages metadata. The structure of the metadata is
    * dependent on the implementation of the manager.
    *
    * @return The plugin packages metadata.
    * @throws Exception exception.
    */
   public PluginPackageInfo[] getPluginPackageInfos() throws Exception {
      // Do this only once.
      final Set<IdVersionPair> relevantPkgsRefs = getRelevantPackagesRefs();

      // Filter the relevant packages.
      final List<PluginPackageInfo> result = new ArrayList<PluginPackageInfo>(
            relevantPkgsRefs.size());

      for (final PackageDeployData deployData : _packageDeployDataByRef.values()) {
         if (relevantPkgsRefs.contains(deployData.getPackageRef())) {
            result.add(deployData.getPackageInfo());
         }
      }

      return result.toArray(new PluginPackageInfo[0]);
   }

   /**
    * Retrieve all currently known packages metadata, 
    * including that of non-relevant packages.
    * 
    * This method has an important difference with {@link #getPluginPackageInfos()}, 
    * which does not return non-relevant packages.
    * Other differences with {@link #getPluginPackageInfos()} are:
    * 1. Returns also packages not deployed because they are incompatible
    * 2. In addition of the metadata, sets also the deployment status, 
    * package state & compatibility status 
    * in the "metadata" property of each PluginPackageInfo.
    *  
    * @return all plugin packages which are known.
    * @throws Exception exception. 
    */
    public PluginPackageInfo[] getAllKnownPluginPackageInfos() throws Exception {
      // The status entries are written into each package's own metadata map, so they stay visible
      // to anyone else holding these PluginPackageInfo objects.
      final PluginPackageStateInfo[] states = getPackageStates();
      
      // The capacity is only a sizing hint; the list grows as needed.
      final List<PluginPackageInfo> allPkgInfos = 
         new ArrayList<PluginPackageInfo>(_deployedBundlesRefs.size() + _incompatiblePackages.size());
      
      // Loop over deployed packages metadata and add package state value
      // to the metadata
      for (final PackageDeployData pkgDeployData : _packageDeployDataByRef.values()) {
         final PluginPackageInfo pkgInfo = pkgDeployData.getPackageInfo();
         
         //package state
         if (isPackageStateEnabled(states, pkgDeployData.getPackageRef())) {
            pkgInfo.getMetadata()
               .put(DEPLOYMENT_STATUS_KEY, DeploymentStatus.deployedAndEnabled.name());
         } else {
            pkgInfo.getMetadata()
               .put(DEPLOYMENT_STATUS_KEY, DeploymentStatus.deployedAndDisabled.name());
         }
         
         //compatibility status
         pkgInfo.getMetadata()
            .put(COMPATIBILITY_STATUS_KEY, CompatibilityStatus.unknown.name());
         
         allPkgInfos.add(pkgInfo);
      }
      
      // Include in the result packages that were filtered out 
      // on account of being reported as incompatible.
      for (PluginPackageInfo pkgInfo : _incompatiblePackages) {
        pkgInfo.getMetadata()
              .put(DEPLOYMENT_STATUS_KEY, DeploymentStatus.undeployed.name());
        pkgInfo.getMetadata()
              .put(COMPATIBILITY_STATUS_KEY, CompatibilityStatus.incompatible.name());
        
         allPkgInfos.add(pkgInfo);
      }
      
      return allPkgInfos.toArray(new PluginPackageInfo[allPkgInfos.size()]);
   }
   

   /**
    * Retrieves the plugin packages metadata.
    *
    * @return The plugin packages metadata.
    *
    * @throws Exception
    *            If the plugin packages cannot be retrieved.
    */
   public PluginPackageInfo[] getAllPluginPackageInfos() throws Exception {
      final List<PluginPackageInfo> result = new ArrayList<PluginPackageInfo>(
            _packageDeployDataByRef.size());

      for (final PackageDeployData deployData : 
            _packageDeployDataByRef.values()) { 
         result.add(deployData.getPackageInfo());
      }

      return result.toArray(new PluginPackageInfo[0]);
   }

   private boolean isPackageStateEnabled(PluginPackageStateInfo[] allStates, IdVersionPair pkgRef) {
      // Without persisted states, or for a package that has no state, the package counts as
      // enabled. The first state with a matching ref decides.
      if (allStates == null || allStates.length == 0) {
         return true;
      }
      
      for (PluginPackageStateInfo pkgState : allStates) {
         if (pkgRef.equals(pkgState.getPackageRef())) {
           return pkgState.getState();
         }
      }
      
      // the state for this package is not found, return true by default
      return true;
   }

   /**
    * Retrieves the disabled plugin packages metadata.
    *
    * @return The disabled plugin packages metadata.
    *
    * @throws Exception
    *            If the plugin packages cannot be retrieved.
    */
   public PluginPackageInfo[] getDisabledPluginPackageInfos() throws Exception {
      final PluginPackageStateInfo[] states = getPackageStates();

      // No persistence provider, or a failure reading states, means no package is reported as
      // disabled.
      if (states == null) {
         return new PluginPackageInfo[0];
      }

      final List<PluginPackageInfo> result = new ArrayList<PluginPackageInfo>();

      for (final PluginPackageStateInfo state : states) {
         if (!state.getState()) {
            final PackageDeployData deployData = _packageDeployDataByRef.get(state.getPackageRef());
            if (deployData != null) {
               result.add(deployData.getPackageInfo());
            }
         }
      }

      return result.toArray(new PluginPackageInfo[0]);
   }

   /**
    * Sets the plugin package states.
    *
    * @param states
    *           The plugin package states.
    */
   public void setPackageStates(final PluginPackageStateInfo[] states)
         throws Exception {
      final ExtensionPersistenceProvider persistenceProvider = getPersistenceProvider();

      // Without a persistence provider, setting states is silently ignored.
      if (persistenceProvider != null) {
         persistenceProvider.setPackageStates(states);
      }
   }

   /**
    * Retrieves the chain of hosting extensions for an extension.
    *
    * @param extId The extension identifier.
    *
    * @return The list of extension chain. An extension chain is an array of
    *         hosting extensions, starting from the root of the hosting
    *         hierarchy and ending with the extension itself.
    */
   public ExtensionInfo[][] getExtensionHosts(final String extId)
         throws Exception {
      final ExtensionInfo extension = findExtensionInfo(extId);

      if (extension == null) {
         throw new Exception("Invalid extension id: " + extId);
      }

      final List<ExtensionInfo[]> paths = getExtensionPaths(extension);

      return paths.toArray(new ExtensionInfo[0][]);
   }

   /**
    * Calculates the path from the root of the extension hosting hierarchy to
    * the current extension.
    *
    * @param extension
    *           The current extension.
    *
    * @return The paths.
    *
    * @throws Exception
    *            If an error occurs.
    */
   private List<ExtensionInfo[]> getExtensionPaths(final ExtensionInfo extension)
         throws Exception {
      final List<ExtensionInfo[]> paths = new ArrayList<ExtensionInfo[]>();

      for (final String hostedPointId : extension.getExtendedPointIds()) {
         final IdVersionPair pluginRef = extension.getPluginRef();
         final PluginInfo pluginInfo = getPluginInfo(pluginRef);
         final IdVersionPair pkgRef = pluginInfo.getPackageRef();
         final ExtensionInfo hostingExt = getExtensionInfoByHostedPointId(
               hostedPointId, pluginRef, pkgRef);

         // Each extended point gives its own chain, so an extension hosted under two points yields
         // two paths. A point with no host ends the path at this extension.
         if (hostingExt == null) {
            // Cannot go up so finish the current path.
            paths.add(new ExtensionInfo[] {
                  extension
            });
         } else {
            // Recursively get the hosting extensions path for the current
            // extension and continue it with the current extension.
            final List<ExtensionInfo[]> hostingPaths = getExtensionPaths(hostingExt);

            for (final ExtensionInfo[] hostingPath : hostingPaths) {
               // Example: a host path [A, B] becomes [A, B, ext]. The new array is one longer, and
               // the last slot is filled with the current extension.
               final ExtensionInfo[] currentPath = Arrays.copyOf(hostingPath,
                     hostingPath.length + 1);

               currentPath[hostingPath.length] = extension;
               paths.add(currentPath);
            }
         }
      }

      return paths;
   }

   /**
    * Aggregates all the filter properties in a single {@link Map<String, PropertyInfo>}.
    *
    * @param allExtensions
    *           the list of all extensions collected so far
    *
    * @return
    *           the aggregated filter properties in a single map,
    *           taken from all of extensions that represent filters
    */
   private Map<String, PropertyInfo> getFilterProperties(Iterable<ExtensionInfo> allExtensions) {
      final Map<String, PropertyInfo> filterPropertiesMap = new HashMap<String, PropertyInfo>();

      for(final ExtensionInfo extension : allExtensions) {
         if(extension.object != null && (extension.object instanceof ExtensionFilterSpec)) {
           final ExtensionFilterSpec filterObject = (ExtensionFilterSpec)extension.object;
           if (filterObject.filterProperties == null) {
              continue;
           }

           for (final PropertyInfo propertyInfo : filterObject.filterProperties) {
              // As with object filters, a later filter property with the same name replaces an
              // earlier one.
              filterPropertiesMap.put(propertyInfo.name, propertyInfo);
           }

         }
      }

      return filterPropertiesMap;
   }

   /**
    * Retrieves the plugin packages enablement status.
    *
    * @return The plugin packages enablement status.
    */
   private PluginPackageStateInfo[] getPackageStates() {
      try {
         final ExtensionPersistenceProvider persistenceProvider = getPersistenceProvider();

         if (persistenceProvider == null) {
            return null;
         }

         return persistenceProvider.getPackageStates();
      } catch (final Exception ex) {
         // Failures are logged and reported as null, which callers treat as "no states", so every
         // package counts as enabled.
         _logger.error("Error when getting package states", ex);
      }

      return null;
   }

   /**
    * Gets the extension persistence provider.
    *
    * @return The extension persistence provider.
    */
   private ExtensionPersistenceProvider getPersistenceProvider() {
      // The extension persistence provider is optional: without it, package
      // state filtering is not available.
      if (_persistenceProvider != null) {
         return _persistenceProvider;
      }

      try {
         final List<Object> services = _serviceRegistry
               .getServices(ExtensionPersistenceProvider.class.getName());

         // The first registered provider is cached for good. If none is registered, nothing is
         // cached and the registry is asked again on the next call.
         if (services != null && services.size() > 0) {
            _persistenceProvider = (ExtensionPersistenceProvider) services.get(0);

            return _persistenceProvider;
         }
      } catch (final Exception ex) {
         _logger.error("Error when getting persistence provider", ex);
      }

      return null;
   }

   /**
    * Adds a plugin with all its information. The information is added to several
    * registries (plugins, extension points, extensions). The method typically
    * is used after the manifest is provided.
    *
    * The uniqueness of plugins is ensured by the manager.
    *
    * @param manifestURL
    *           The URL for the plugin manifest.
    * @param bundleInfo
    *           The bundle that contains the plugin. It can be null.
    * @param pkgRef
    *           The id of the package that contains the plugin. It can be null.
    * @param fallbackContextPath
    *           The context path of the plugin, used when no bundle is given.
    *
    * @return TRUE if a plugin was added. FALSE otherwise.
    *
    * @throws IOException
    *            If an error occurs during the addition.
    */
   public boolean addPlugin(final URL manifestURL, final BundleInfo bundleInfo,
         final IdVersionPair pkgRef, final String fallbackContextPath)
         throws IOException {
      boolean result = true;
      final String bundleId = (bundleInfo != null) ? bundleInfo.getId() : null;
      final String pkgId = (pkgRef != null) ? pkgRef.getId() : null;
      final String pkgVers = (pkgRef != null) ? pkgRef.getVersion() : null;
      // The metadata computed here is shared by the manifest parser and by every template instance
      // of this plugin, including ones queued as pending.
      final Map<String, String> metadata = computeExtraExtensionInfoMetadata(pkgId, bundleId);

      final PluginManifest pluginManifest = new PluginManifestParser(_useH5MetadataParser).getPluginManifest(manifestURL,
            bundleId, pkgVers, metadata);

      // A manifest that yields no plugin information adds nothing and reports false. This includes
      // the no-op case where nothing is published.
      if (pluginManifest == null) {
         // No plugin published information so exit.
         return false;
      }

      // Create the plugin reference using the version of the plugin package.
      // The plugin ref uses the package version, not a version from the plugin manifest. For a
      // plugin outside a package the version is null.
      final IdVersionPair pluginRef = new IdVersionPair(
            pluginManifest.pluginId, pkgVers);
      // Create the plugin
      final PluginInfo plugin = new PluginInfo();
      final String contextPath = (bundleInfo != null) ? bundleInfo
            .getContextPath()
            : fallbackContextPath;

      plugin.setId(pluginManifest.pluginId);
      plugin.setType(pluginManifest.pluginType);
      plugin.setManifestURL(manifestURL);
      plugin.setVersion(pkgVers);
      plugin.setContextPath(contextPath);
      plugin.setSecurityPolicyURI(pluginManifest.securityPolicyURI);
      plugin.setModuleURI(pluginManifest.moduleURI);
      plugin.setDependencies(pluginManifest.dependencies);
      plugin.setResourceXml(pluginManifest.resourceXml);
      plugin.setDefaultBundle(pluginManifest.defaultBundle);
      plugin.setExportedClasses(pluginManifest.exportedClasses
            .toArray(new String[0]));
      plugin.setMetadata(pluginManifest.metadata);

      plugin.setPackageRef(pkgRef); // can be null

      // putIfAbsent makes plugin registration atomic. On a duplicate ref the call throws before
      // any point, template or extension of this manifest is added.
      if (_pluginByRef.putIfAbsent(pluginRef, plugin) != null) {
         throw new IOException("Plugin "
               + pluginRef + " is already added in ExtensionManager.");
      }

      // Add extension points, templates, template instances and extensions.
      addExtensionPoints(pluginManifest.extensionPoints);
      addTemplates(pluginManifest.templateInfos);

      // Process the pending template instances.
      processPendingTemplateInstances();

      // Process the template instances and the actual extensions.
      addTemplateInstances(pluginManifest.templateInstanceInfos, metadata);
      addExtensions(pluginManifest.extensions);

      return result;
   }

   /**
    * Retrieves the list of extension objects corresponding to the extension
    * information for a given extension point id.
    *
    * @param extPointId The extension point id.
    * @param params The extension object filters parameters.
    * @param externalPluginsOnly true to load only extension objects annotated @External
    *
    * @return The list of extension objects. The real type of an extension is
    *         dependent on its parser.
    *
    * @param <T> The type of extension objects to be retrieved.
    *
    * @throws IllegalArgumentException
    *            If extension point is not found.
    */
   public <T> List<T> getExtensionObjects(final String extPointId,
         final Map<String, Object> params, final boolean externalPluginsOnly) {
      final ExtensionPointInfo extPoint = getExtensionPointInfo(extPointId);

      // An unknown point id is rejected up front rather than returning an empty list.
      if (extPoint == null) {
         throw new IllegalArgumentException("ExtensionPointInfo not found for pointId: " + extPointId);
      }

      // The public overload applies package relevance filtering. Objects are therefore created
      // only for extensions from relevant packages.
      final ExtensionInfo[] exts = getExtensionInfos(extPointId);

      return getExtensionObjectsInternal(extPoint, exts, params, externalPluginsOnly);
   }

   /**
    * Retrieves the extension object corresponding to a given extension id.
    *
    * @param extInfo
    *           An extension info which represents the extension.
    * @param params
    *           The extension object filters parameters.
    * @param externalPluginsOnly true to load only extension objects annotated @External
    *
    * @return The extension object. The real type of an extension is dependent
    *         on its parser.
    *
    * @param <T> The type of extension object to be retrieved.
    *
    * @throws IllegalArgumentException
    *            If more than one point is extended by the same extension.
    */
   public <T> T getExtensionObject(final ExtensionInfo extInfo,
         final Map<String, Object> params, final boolean externalPluginsOnly) {
      // This API needs exactly one extended point. More than one throws, and an extension with no
      // points fails on the [0] index below.
      if (extInfo.getExtendedPointIds().length > 1) {
         throw new IllegalArgumentException(
               "Extension info that extend multiple extension points are not supported by this api: " + extInfo.getId());
      }

      ExtensionPointInfo pointInfo = getExtensionPointInfo(extInfo.getExtendedPointIds()[0]);
      List<T> objects = getExtensionObjectsInternal(pointInfo, new ExtensionInfo[]{extInfo}, params, externalPluginsOnly);
      if (objects != null && objects.size() > 0) {
            return objects.get(0);
      }

      return null;
   }

   /**
    * Retrieves the list of extension objects corresponding to the extension
    * information for a group of extension ids. All extension ids must belong to the same extension point.
    *
    * @param extInfos The extension infos for which to retrieve the extension objects.
    * @param params The extension object filters parameters.
    * @param externalPluginsOnly true to load only extension objects annotated @External
    *
    * @return The list of extension objects. The real type of an extension is
    *         dependent on its parser.
    *
    * @param <T> The type of extension objects to be retrieved.
    *
    * @throws IllegalArgumentException
    *            If an extension extends several extension points or the
    *            extensions belong to different extension points.
    */
   public <T> List<T> getExtensionObjects(final List<ExtensionInfo> extInfos,
                                          final Map<String, Object> params,
                                          final boolean externalPluginsOnly) {

      String extPointId = null;
      for(ExtensionInfo extInfo : extInfos) {
         if (extInfo.getExtendedPointIds().length > 1) {
            throw new IllegalArgumentException(
                  "Extension info that extend multiple extension points are not supported by this api: " + extInfo.getId());
         }

         if (extPointId == null) {
            extPointId = extInfo.getExtendedPointIds()[0];
         }

         // All extensions must extend the same point as the first one, so that one
         // ExtensionPointInfo governs parsing.
         if (!extPointId.equals(extInfo.getExtendedPointIds()[0])) {
            throw new IllegalArgumentException("This api does not support ExtensionInfos from different extension points.");
         }
      }

      ExtensionPointInfo extPoint = getExtensionPointInfo(extPointId);

      return getExtensionObjectsInternal(extPoint, extInfos.toArray(new ExtensionInfo[extInfos.size()]), params, externalPluginsOnly);
   }

   private <T> List<T> getExtensionObjectsInternal(ExtensionPointInfo extPoint, final ExtensionInfo[] exts,
                                                   final Map<String, Object> params, final boolean externalPluginsOnly) {
      // Apply ExtensionObjectFilters
      List<ExtensionObjectFilter> eoFilters = getExtensionObjectFilters();
      // Parse/update metadata before filtering.
      final Map<String, PropertyInfo> fpMap =
         getFilterPropertiesFromFilters(eoFilters);
      // Metadata is parsed before filtering so filters can evaluate the parsed filter properties.
      ExtensionMetadataParser.parse(_classLoaderService, exts, fpMap);

      // Run the ExtensionObjectFilters if needed.
      final ExtensionInfo[] validExtensions;
      // With null params the object filters are skipped entirely and every extension passes.
      if (params != null) {
         validExtensions = runExtensionObjectFilters(exts, params, eoFilters);
      } else {
         validExtensions = exts;
      }

      ConcurrentHashMap<String, Object> extObjectsMap = getExtensionObjectsMapForCurrentLocale();

      return ExtensionObjectParser.parse(extPoint, validExtensions,
              _classLoaderService, extObjectsMap, externalPluginsOnly);
   }

   /**
    * Get the extension objects map for the current locale.
    * If it is the first request for getting an ExtensionObject for the current locale, create a new map.
    * If another call has already created a map for the current locale, return that map.
    */
   private ConcurrentHashMap<String, Object> getExtensionObjectsMapForCurrentLocale() {
      Locale currentLocale = ResourceUtil.getLocale();
      // Objects are cached per locale because they may hold localized values. A null locale falls
      // back to the default locale.
      if (currentLocale == null) {
         currentLocale = ResourceUtil.DEFAULT_LOCALE;
      }
      final ConcurrentHashMap<String, Object> currentMap = _extensionObjectMapByLocale.get(currentLocale);
      if (currentMap != null) {
         return currentMap;
      } else {
         ConcurrentHashMap<String, Object> newMap = new ConcurrentHashMap<String, Object>();
         // putIfAbsent resolves the race where two threads create a map for the same locale, so
         // both end up using the same map.
         ConcurrentHashMap<String, Object> existingMap = _extensionObjectMapByLocale.putIfAbsent(
            currentLocale, newMap);
         return existingMap != null ? existingMap : newMap;
      }
   }

   private ExtensionInfo[] runExtensionObjectFilters(final ExtensionInfo[] extensions,
         final Map<String, Object> params, List<ExtensionObjectFilter> eoFilters) {

      final List<ExtensionInfo> extensionsList = Arrays.asList(extensions);
      // Two passes: the first Filterer(true) pass may leave conditions unresolved, and the second
      // pass evaluates them on the smaller list.
      final List<ExtensionInfo> preFilteredList = new Filterer(true).filter(extensionsList, params, eoFilters);

      // Call regular filtering (some filtering conditions may have been left
      // to be evaluated with the regular filtering).
      final List<ExtensionInfo> filteredList = new Filterer(false).filter(preFilteredList, params, eoFilters);
      return filteredList.toArray(new ExtensionInfo[0]);
   }

   private Map<String, PropertyInfo> getFilterPropertiesFromFilters(List<ExtensionObjectFilter> eoFilters) {
      final Map<String, PropertyInfo> fpMap = new HashMap<String, PropertyInfo>();

      for (ExtensionObjectFilter filter : eoFilters) {
         if (filter.getFilterProperties() == null) {
            continue;
         }
         for (PropertyInfo propertyInfo : filter.getFilterProperties()) {
            // When two filters declare a property with the same name, the one listed later wins.
            fpMap.put(propertyInfo.name, propertyInfo);
         }
      }

      return fpMap;
   }

   /**
    * Adds extension points to the manager. The ids are calculated using the
    * plugin to which the extension points belong.
    *
    * @param extensionPoints
    *           The points metadata.
    */
   private void addExtensionPoints(final List<ExtensionPointInfo> extensionPoints) {
      for (final ExtensionPointInfo point : extensionPoints) {
         final String extPointId = point.getId();

         final ExtensionPointInfo existingEP = _pointById.putIfAbsent(
               extPointId, point);

         // The first plugin to register an extension point id keeps it. A later duplicate with the
         // same definition is silently accepted; a differing one is only logged and ignored.
         if (existingEP != null
               && (!point.equalsDefinition(existingEP))) {
            _logger.error("The plugin "
                  + point.getPluginRef()
                  + " contains "
                  + " a duplicate of the extension point "
                  + extPointId
                  + " (already added by "
                  + existingEP.getPluginRef()
                  + ")");
         }
      }
   }

   /**
    * Adds extensions to the manager. The ids are calculated using the plugin to
    * which the extensions belong.
    *
    * @param extensions
    *           The extensions metadata.
    */
   private void addExtensions(final List<ExtensionInfo> extensions) {
      final Map<String, List<ExtensionInfo>> byPointId = new HashMap<String, List<ExtensionInfo>>();

      // Group extensions using their extension point and make sure all known
      // extensions are assigned to registries.
      for (final ExtensionInfo ext : extensions) {
         // An extension that extends several points is added to the list of each of them.
         for (final String extPointId : ext.getExtendedPointIds()){
             List<ExtensionInfo> exts = byPointId.get(extPointId);
             if (exts == null) {
                exts = new ArrayList<ExtensionInfo>();
                byPointId.put(extPointId, exts);
             }
             exts.add(ext);
         }
      }

      // Entry point is also thread safe.
      for (final Map.Entry<String, List<ExtensionInfo>> pointExtsEntry : byPointId.entrySet()) {
         final String extPointId = pointExtsEntry.getKey();

         ExtensionList extList = new ExtensionList();
         // putIfAbsent lets concurrent callers share one ExtensionList per point. The loser of the
         // race appends to the winner's list.
         final ExtensionList existingExtList = _extensionsByPointId.putIfAbsent(
               extPointId, extList);

         if (existingExtList != null) {
            extList = existingExtList;
         }

         extList.append(pointExtsEntry.getValue());
      }
   }

   /**
    * Add the metadata of the templates in the manager.
    *
    * @param templates
    *           The templates information.
    */
   private void addTemplates(final List<TemplateInfo> templates) {
      // The merger only gets a read-only view of the registered templates. Merged results are
      // written here; a null result registers nothing.
      final Map<String, TemplateInfo> unmodifiableMap = Collections
            .unmodifiableMap(_templateById);
      final TemplateMerger merger = new TemplateMerger(unmodifiableMap);

      for (final TemplateInfo tmpl : templates) {
         final TemplateInfo tmplMerged = merger.getMergedTemplateInfo(tmpl);

         if (tmplMerged != null) {
            _templateById.put(tmplMerged.getId(), tmplMerged);
         }
      }
   }

   /**
    * Adds instances of template to the manager. An instance of a template can
    * add extension points and extensions to the manager.
    *
    * @param templateInstances
    *           The template instance information.
    * @param metadata
    *           The parsing metadata (for example, serverGuids)
    */
   private void addTemplateInstances(
         final List<TemplateInstanceInfo> templateInstances, final Map<String, String> metadata) {

      for (final TemplateInstanceInfo tmplInst : templateInstances) {
         final String tmplId = tmplInst.getTemplateId();
         final TemplateInfo tmpl = _templateById.get(tmplId);

         if (tmpl == null) {
            _logger.warn("The template '" + tmplId
                  + "' referenced by the template " + "instance '"
                  + tmplInst.getId()
                  + "' could not be found. Will put it in the"
                  + " queue and try again.");
            // A template instance whose template is not registered yet is queued together with its
            // metadata. It is retried on every later addPlugin call and stays queued until its
            // template arrives.
            _pendingTemplateInstances.add(new PendingTemplateInstanceInfo(tmplInst, metadata));
            continue;
         }

         // Instantiating a template can add both extension points and extensions. The points are
         // added first, the same way addPlugin does.
         final TemplateInstantiator instantiator = new TemplateInstantiator(
               tmpl, tmplInst, _useH5MetadataParser);

         // Instantiate parameters and extensions information using the
         // template.
         instantiator.instantiate(metadata);

         final List<ExtensionPointInfo> extPoints = instantiator
               .getExtensionPointInfos();
         final List<ExtensionInfo> extensions = instantiator
               .getExtensionInfos();

         // Add extension points and extensions
         addExtensionPoints(extPoints);
         addExtensions(extensions);
      }
   }

   /**
    * Processes the pending template instances.
    */
   private void processPendingTemplateInstances() {

      // No need to continue processing if there were no pending template
      // instances.
      if (_pendingTemplateInstances.isEmpty()) {
         return;
      }

      // Take the pending instances out of the queue one by one to allow additions while the
      // iteration is taking place.
      final List<PendingTemplateInstanceInfo> drainedInstances =
            new ArrayList<PendingTemplateInstanceInfo>();
      PendingTemplateInstanceInfo pendingInstance;
      while ((pendingInstance = _pendingTemplateInstances.poll()) != null) {
         drainedInstances.add(pendingInstance);
      }
      final PendingTemplateInstanceInfo[] pendingTemplateInstanceArray = drainedInstances
            .toArray(new PendingTemplateInstanceInfo[0]);

      // Add all pending template instances.
      for (final PendingTemplateInstanceInfo tmplInstInfo : pendingTemplateInstanceArray) {
         // Each pending instance is retried on its own with its original metadata. Instances that
         // still cannot resolve are queued again by addTemplateInstances. That only works because
         // the queue was drained above; without this the retry would keep feeding itself the same
         // entries.
         final List<TemplateInstanceInfo> templateInstances = new ArrayList<TemplateInstanceInfo>(
               1);

         templateInstances.add(tmplInstInfo.getTemplateInstanceInfo());

         _logger.info("Try processing templateInstance with id - " +
               tmplInstInfo.getTemplateInstanceInfo().getId());
         addTemplateInstances(templateInstances, tmplInstInfo.getMetadata());
      }
   }

   /**
    * Gets the plugin package manifest file.
    *
    * @param folder
    *           The folder where the plugin package manifest is located.
    *
    * @return The plugin package manifest file.
    */
   private File getPluginPackageManifestFile(final File folder) {
      // Lookup order is pluginPackage.local.xml, then plugin-package.xml, then the legacy
      // pluginPackage.xml. Null means the folder is not a package.
      File result = new File(folder, PACKAGE_MANIFEST_LOCAL_URI);

      if (!result.exists()) {
         result = new File(folder, PACKAGE_MANIFEST_URI);
         if (!result.exists()) {
           // For backwards compatibility need to check also 
           // for pluginPackage.xml. Deprecated.
           result = new File(folder, LEGACY_PACKAGE_MANIFEST_URI);
           if (!result.exists()) {
             return null;
           }
           _logger.warn(LEGACY_PACKAGE_MANIFEST_URI +
               " file name is deprecated: " + result.getAbsolutePath() +
               ", please use " + PACKAGE_MANIFEST_URI);
        }
      }
      return result;
   }

   /**
    * Parses the manifest and collects the plugin package deployment data.
    *
    * @param pkgInfo
    *           The plugin package.
    * @param isDeployed
    *           True if the bundles were already deployed by the framework.
    *
    * @return The bundle packages and deployment data.
    * @throws IOException if the manifest cannot be read.  
    */
   private PackageDeployData getPackageDeployData(
         final PluginPackageInfo pkgInfo, final boolean isDeployed)
         throws IOException {
      final File folder = pkgInfo.getDirectory();

      // With assertions disabled, a null folder falls through to the check below and the package
      // is skipped.
      assert folder != null;
      if (folder == null) {
         return null;
      }

      // Parse the package manifest.
      final File pkgManifestFile = getPluginPackageManifestFile(folder);
      if (pkgManifestFile == null) {
        _logger.error(PACKAGE_MANIFEST_URI + 
            " is missing here: " + folder.getAbsolutePath() +
            ", ignoring it as a non-package folder!\n(If you registered this plugin with " +
            "VC, please check that the .zip file contains " + 
            PACKAGE_MANIFEST_URI + " at its root)");
        return null;
      }

      final PackageManifest pkgManifest = new PackageManifestParser().parse(
            pkgManifestFile, pkgInfo);

      // Parse the content of the plugins directory.
      // The bundle indices determine the deployment order, 
      // so they must be retrieved first.
      final File pluginsDir = new File(folder, PLUGINS_URI);

      final List<BundleInfo> bundlesInfo;
      if (pluginsDir.exists()) {
         bundlesInfo = new BundleInfoLoader().getSortedBundleInfos(
               pluginsDir, pkgManifest.orderedBundleIds);
      } else {
         // A package without a plugins directory is still valid and simply deploys no bundles.
         bundlesInfo = Collections.emptyList();
      }

      // A null result means the loader already reported the failure. The package is then skipped
      // rather than deployed with a partial bundle list.
      if (bundlesInfo == null) {
         // Error handling done.
         return null;
      }

      return new PackageDeployData(pkgManifest, bundlesInfo, folder);
   }

   /**
    * Gets the plug-in information with a given context path.
    *
    * @param contextPath the context path.
    * @return the plug-in information or null if not found.
    */
   private PluginInfo getPluginInfoByContextPath(final String contextPath) {
      for (final PluginInfo pluginInfo : _pluginByRef.values()) {
         if (contextPath.equals(pluginInfo.getContextPath())) {
            return pluginInfo;
         }
      }

      return null;
   }

   /**
    * Gets a bundle information corresponding to a given reference.
    *
    * @param bundleRef the bundle reference.
    * @return the bundle information.
    */
   public BundleInfo getBundleInfo(final IdVersionPair bundleRef) {
      for (final PackageDeployData lastSuccessfulDeployData :
         _packageDeployDataByRef.values()) {
         for (final BundleInfo bundleInfo :
            lastSuccessfulDeployData.getBundlesInfo()) {
            if (bundleInfo.getBundleRef().equals(bundleRef)) {
               return bundleInfo;
            }
         }
      }

      return null;
   }

   /**
    * Finds the plugin packages which contain a bundle.
    *
    * @param bundleRef The bundle id.
    *
    * @return The packages which contain the given bundle.
    */
   private List<IdVersionPair> getPackageRefsContainingBundle(
         final IdVersionPair bundleRef) {
      final List<IdVersionPair> result = new ArrayList<IdVersionPair>();

      for (final PackageDeployData deployData :
         _packageDeployDataByRef.values()) {
         for (final BundleInfo bundleInfo : deployData.getBundlesInfo()) {
            // A package is listed at most once, even if it names the same bundle more than once.
            if (bundleInfo.getBundleRef().equals(bundleRef)) {
               result.add(deployData.getPackageRef());
               // Next deployData
               break;
            }
         }
      }

      return result;
   }

   /**
    * Retrieves the extension metadata for an extension. The extension is
    * searched by its identifier.
    *
    * @param extId The extension identifier.
    *
    * @return The extension metadata.
    */
   private ExtensionInfo findExtensionInfo(final String extId) {
      final Collection<ExtensionList> extsValuesList = _extensionsByPointId.values();
      for (final ExtensionList extsList : extsValuesList) {
         for (final ExtensionInfo extInfo : extsList) {
            if (extId.equals(extInfo.getId())) {
               return extInfo;
            }
         }
      }

      return null;
   }

   /**
    * Tells whether an extension is relevant (not filtered).
    *
    * @param extension The extension.
    * @param relevantPkgRefs The relevant package references.
    *
    * @return TRUE if the extension is relevant.
    */
   private boolean isRelevantExtension(final ExtensionInfo extension,
         final Set<IdVersionPair> relevantPkgRefs) {
      IdVersionPair pkgRef = null;
      final IdVersionPair pluginRef = extension.getPluginRef();

      if (pluginRef != null) {
         final PluginInfo pluginInfo = getPluginInfo(pluginRef);

         if (pluginInfo != null) {
            pkgRef = pluginInfo.getPackageRef();
         }
      }

      // Extensions whose plugin is unknown, or whose plugin has no package, are always treated as
      // relevant.
      return pkgRef == null || relevantPkgRefs.contains(pkgRef);
   }

   /**
    * Retrieves the extension information hosting a given point id.
    *
    * @param hostedPointId The hosted point id to search for.
    * @param pluginRef A plugin reference whose hosting extension is preferred.
    * @param pluginPkgRef The plugin package reference. It is used to select
    *           the hosting extension information from plugins of the same
    *           plugin package when none is from the given plugin.
    *
    * @return The extension information.
    */
   private ExtensionInfo getExtensionInfoByHostedPointId(
         final String hostedPointId, final IdVersionPair pluginRef,
         final IdVersionPair pluginPkgRef) {
      final List<ExtensionInfo> result = new ArrayList<ExtensionInfo>();

      // Do this only once.
      final Set<IdVersionPair> relevantPkgRefs = getRelevantPackagesRefs();
      final Collection<ExtensionList> extsValuesList = _extensionsByPointId.values();

      for (final ExtensionList extsList : extsValuesList) {
         for (final ExtensionInfo extInfo : extsList) {
            // Exclude extensions coming from plugin packages that were
            // filtered out.
            if (!isRelevantExtension(extInfo, relevantPkgRefs)) {
               continue;
            }

            // Keep the extensions hosting the given point.
            final String[] hostedPtIds = extInfo.getHostedPointsIds();

            // Only relevant extensions that declare the point among their hosted point ids count
            // as hosts.
            if (hostedPtIds != null
                  && Arrays.asList(hostedPtIds).contains(hostedPointId)) {
               result.add(extInfo);
            }
         }
      }

      if (result.isEmpty()) {
         return null;
      } else if (result.size() > 1) {
         // Try to find an extension from the same plugin package.
         ExtensionInfo resultExtInfo = null;

         for (final ExtensionInfo extInfo : result) {
            // Preference order for a host: an extension from the same plugin, then the first found
            // from the same package, then the first match overall. pluginRef must be non-null.
            if (pluginRef.equals(extInfo.getPluginRef())) {
               // The extension is directly contributed by the same plugin so
               // return it.
               return extInfo;
            } else if (resultExtInfo == null && pluginPkgRef != null
                  && pluginPkgRef.equals(getPluginInfo(extInfo.getPluginRef())
                        .getPackageRef())) {
               // The extension that is contributed by a different plugin from
               // the same plugin package is kept.
               resultExtInfo = extInfo;
            }
         }

         if (resultExtInfo != null) {
            return resultExtInfo;
         }
      }

      return result.get(0);
   }

   /**
    * Gets the relevant packages reference.
    *
    * @return The relevant packages reference.
    */
   private Set<IdVersionPair> getRelevantPackagesRefs() {
      // Starts from every registered package. Filters may remove entries in place, and packages
      // whose persisted state is disabled are removed after that.
      final Set<IdVersionPair> deployedPkgs = new HashSet<IdVersionPair>(
            _packageDeployDataByRef.keySet());

      // Apply filters.
      for (final ExtensionFilter filter : getFilters()) {
         filter.filterPackages(deployedPkgs);
      }

      // Apply package states.
      final PluginPackageStateInfo[] pkgStates = getPackageStates();

      if (pkgStates != null) {
         for (final PluginPackageStateInfo pkgState : pkgStates) {
            if (!pkgState.getState()) {
               _logger.info("Package is filtered out - " + pkgState.getPackageRef());
               deployedPkgs.remove(pkgState.getPackageRef());
            }
         }
      }

      return deployedPkgs;
   }

   /**
    * Gets the registered extension object filters.
    *
    * @return the list of registered filters.
    */
   private List<ExtensionObjectFilter> getExtensionObjectFilters() {
      synchronized (_extensionObjectFilterLockObj) {
         // The list is loaded lazily and cached. A null result from the registry is stored as an
         // empty list, so callers never see null.
         if (_extensionObjectFilters == null) {
            _extensionObjectFilters = (List) _serviceRegistry.getServices(
                  ExtensionObjectFilter.class.getName());

            if (_extensionObjectFilters == null) {
               _extensionObjectFilters = Collections.emptyList();
            }
         }

         return _extensionObjectFilters;
      }
   }

   /**
    * Gets the registered extension filters.
    *
    * @return the list of registered filters.
    */
   private List<ExtensionFilter> getFilters() {
      synchronized (_filterLockObj) {
         if (_filters == null) {
            _filters = (List) _serviceRegistry.getServices(ExtensionFilter.class
                  .getName());

            if (_filters == null) {
               _filters = Collections.emptyList();
            }
         }

         return _filters;
      }
   }

   /**
    * Gets the registered extension listeners.
    *
    * @return the list of registered listeners.
    */
   public List<ExtensionListener> getListeners() {
      synchronized (_listenerLockObj) {
         if (_listeners == null) {
            _listeners = (List) _serviceRegistry.getServices(ExtensionListener.class
                  .getName());

            if (_listeners == null) {
               _listeners = Collections.emptyList();
            }
         }

         return _listeners;
      }
   }

   /**
    * Gets the registered plugin package sources.
    *
    * @return the list of registered plugin package sources.
    */
   private List<PluginPackageSource> getPluginSources() {
      synchronized (_pluginSourceLockObj) {
         if (_pluginSources == null) {
            _pluginSources = (List) _serviceRegistry.getServices(PluginPackageSource.class
                  .getName());

            if (_pluginSources == null) {
               _pluginSources = Collections.emptyList();
            }
         }

         return _pluginSources;
      }
   }

   /**
    * Dispatches a {@link PluginPackageEvent}.
    *
    * @param eventId the event identifier.
    * @param pkgs the plugin packages.
    */
   private void dispatchPackageEvent(final String eventId,
         final PluginPackageInfo[] pkgs) {

      // No need to dispatch an event of no package.
      if (pkgs.length == 0) {
         return;
      }

      final List<ExtensionListener> listeners = getListeners();

      if (listeners.isEmpty()) {
         return;
      }

      final PluginPackageEvent evt = new PluginPackageEvent(eventId, pkgs);

      for (final ExtensionListener listener : listeners) {
         try {
            listener.handleEvent(evt);
         } catch (final Exception ex) {
            _logger.error(listener.getClass().getName()
                  + " failed to handle the '" + eventId + "' event.", ex);
         }
      }
   }

   /**
    * Called to decide which of several deployed versions of a plugin to
    * be added.
    *
    * @param pkgDeployData the plugin package deploy data to add.
    *
    * @return The plugin package deploy data for the version to be added.
    * @throws Exception if a failure occurs.
    */
   private PackageDeployData preAddPluginPackage(
         final PackageDeployData pkgDeployData) throws Exception {
      // The id of the package being preAdd-ed.
      final IdVersionPair pkgRef = pkgDeployData.getPackageRef();

      // Search an existing package with the same id.
      final PackageDeployData anotherPkgDeployData = getPackageDeployDataById(pkgRef
            .getId());

      if (anotherPkgDeployData == null) {
         return pkgDeployData;
      }

      final Version pkgVersion = new Version(pkgRef.getVersion());
      final IdVersionPair anotherPkgRef = anotherPkgDeployData.getPackageRef();
      final Version anotherPkgVersion = new Version(anotherPkgRef.getVersion());

      // Base the decision to use the new or the older package of the same id
      // on its version.
      if (anotherPkgVersion.compareTo(pkgVersion) >= 0) {
         _logger.info("Use the plugin package " + anotherPkgRef +
                     " instead of the older " + pkgRef);
         return anotherPkgDeployData;
      }

      // The older version is about to be replaced by the newer package, so
      // undeploy it first.
      undeployPackage(anotherPkgRef);

      // If the older package contains metadata about VC server GUIDs
      // associated with it, add that metadata to the new package.
      final Map<String, Object> anotherPkgMetadata = anotherPkgDeployData
            .getPackageInfo().getMetadata();

      // Server GUIDs are carried over from the replaced package to its successor. The value stored
      // under SERVER_GUIDS must be a String[], or the cast below fails.
      if (anotherPkgMetadata != null
            && anotherPkgMetadata.containsKey(SERVER_GUIDS)) {
         final String[] serverGuids = (String[]) anotherPkgMetadata
               .get(SERVER_GUIDS);
         final PluginPackageInfo pkgInfo = pkgDeployData.getPackageInfo();
         Map<String, Object> metadata = pkgInfo.getMetadata();

         // The new package may arrive without a metadata map, so one is created and attached
         // before the GUIDs are stored.
         if (metadata == null) {
            metadata = new HashMap<String, Object>();
            pkgInfo.setMetadata(metadata);
         }

         metadata.put(SERVER_GUIDS, serverGuids);
      }

      return pkgDeployData;
   }

   /**
    * Undeploys the specified package and all associated plugins.
    *
    * @param pkgRef the plugin package id.
    */
   private void undeployPackage(final IdVersionPair pkgRef) {
      final PackageDeployData deployData = _packageDeployDataByRef
            .get(pkgRef);

      if (deployData == null) {
         _logger.error("The plugin package " + pkgRef
               + " cannot be undeployed because it is not deployed.");
         return;
      }

      // Determine which bundles to uninstall.
      // A bundle should be undeployed if it is not deployed
      // via multiple packages.
      final List<BundleInfo> bundlesInfo = deployData.getBundlesInfo();
      final List<BundleInfo> bundlesToUndeploy = new ArrayList<BundleInfo>(
            bundlesInfo.size());

      //Uninstall the bundles in the reversed order.
      Collections.reverse(bundlesInfo);

      // Bundles are visited in reverse order, so they are uninstalled in the opposite order to the
      // one they were deployed in. A bundle is uninstalled only when this package is the only one
      // listing it.
      for (final BundleInfo bundleInfo : bundlesInfo) {
         // There is always at least one package.
         final List<IdVersionPair> pkgRefs = getPackageRefsContainingBundle(bundleInfo
               .getBundleRef());

         // This package is still in _packageDeployDataByRef at this point, so a count of 1 means
         // no other package shares the bundle.
         if (pkgRefs.size() == 1) {
            bundlesToUndeploy.add(bundleInfo);
         }
      }

      try {
         _logger.info("Undeploying plugin package '" + pkgRef + "'.");
         _bundleDeployer.undeploy(bundlesToUndeploy);
         // The package is unregistered only after its bundles were undeployed without an
         // exception. On failure it stays registered and no event is sent.
         _packageDeployDataByRef.remove(pkgRef);
         _logger.info("Undeployed plugin package '" + pkgRef + "'.");

         dispatchPackageEvent("pluginPackageUndeployed",
               new PluginPackageInfo[] {
                  deployData.getPackageInfo()
               });
      } catch (final Exception ex) {
         _logger.error("Error undeploying the bundles for the plugin package "
               + deployData.getPackageDir(), ex);
      }
   }

   /**
    * Gets the {@link PackageDeployData} by its identifier.
    *
    * @param pkgId package id.
    * @return the package deploy data.
    */
   private PackageDeployData getPackageDeployDataById(final String pkgId) {
      for (final PackageDeployData deployData :
         _packageDeployDataByRef.values()) {
         // The first entry with an equal id is returned, whatever its version. Map iteration order
         // is not defined.
         if (pkgId.equals(deployData.getPackageRef().getId())) {
            return deployData;
         }
      }

      return null;
   }

   /**
    * Computes the metadata to be added to extension info.
    *
    * @param pkgId the plugin package id.
    * @param bundleId the bundle id.
    * @return the extension info metadata.
    */
   private Map<String, String> computeExtraExtensionInfoMetadata(
         final String pkgId, final String bundleId) {
      final Map<String, String> result = new HashMap<String, String>();
      final String pluginPackageId;
      String pluginPackageName;

      if (pkgId != null) {
         pluginPackageId = pkgId;
         // When a package id is given, the package must already be registered, otherwise this
         // lookup returns null and the call throws.
         pluginPackageName = getPackageDeployDataById(pkgId).getPackageInfo()
               .getName();
      } else {
         // Without a package, the bundle id must be non-null. Example: "com.example.foo" gives
         // name "foo"; "foo." and "foo" keep the full id, because the index then equals the length
         // or is 0.
         pluginPackageName = bundleId;
         pluginPackageId = DEFAULT_PLUGIN_PACKAGE_ID;

         // Package id and name are always needed. Bundle IDs have as last
         // segment the name, so the name becomes everything after the last point.
         int index = pluginPackageName.lastIndexOf('.') +1;

         if (index > 0 && (index < pluginPackageName.length())) {
            // Only if there is something to show after the point with the
            // bundle ID, otherwise keep the full ID.
            pluginPackageName = pluginPackageName.substring(index);
         }
      }

      result.put(PLUGIN_PACKAGE_ID, pluginPackageId);
      result.put(PLUGIN_PACKAGE_NAME, pluginPackageName);

      return result;
   }

   /**
    * Checks if a given plugin package is incompatible with server.
    *
    * @param pkgRef the reference to plugin package.
    *
    * @return true if the plugin package is incompatible, otherwise false.
    */
   private boolean isPluginPackageIncompatible(final IdVersionPair pkgRef) {
      if (_pluginCompatibilityService == null) {
         return false;
      }

      final CompatibilityStatus status =
            _pluginCompatibilityService.getStatus(pkgRef);

      if (CompatibilityStatus.incompatible.equals(status)) {
         return true;
      }

      return false;
   }
   
   /**
    * Checks if a given plugin package is compatible with server.
    *
    * @param pkgRef the reference to plugin package.
    *
    * @return true if the plugin package is compatible, otherwise false.
    */
   private boolean isPluginPackageCompatible(final IdVersionPair pkgRef) {
      if (_pluginCompatibilityService == null) {
         return false;
      }

      final CompatibilityStatus status =
            _pluginCompatibilityService.getStatus(pkgRef);

      if (CompatibilityStatus.compatible.equals(status)) {
         return true;
      }

      return false;
   }

   /**
    * Does not allow plugin package info duplicates in the incompatible
    * packages list.
    *
    * @param pkgInfo the plugin package information.
    */
   private void rememberPluginPackageAsIncompatible(
         final PluginPackageInfo pkgInfo) {
      final IdVersionPair pkgRef = pkgInfo.getPackageRef();

      // Matching is by package ref (id and version), so a different version of the same package is
      // stored as a separate entry.
      for (final PluginPackageInfo pi : _incompatiblePackages) {
         if (pkgRef.equals(pi.getPackageRef())) {
            return;
         }
      }

      _incompatiblePackages.add(pkgInfo);
   }

   /**
    * Removes the plugin package info from the incompatible packages list.
    *
    * @param pkgInfo the plugin package information.
    */
   private void forgetPluginPackageAsIncompatible(
         final PluginPackageInfo pkgInfo) {
      final IdVersionPair pkgRef = pkgInfo.getPackageRef();

      // The loop breaks right after the removal, so at most one entry is removed.
      for (final PluginPackageInfo pi : _incompatiblePackages) {
         if (pkgRef.equals(pi.getPackageRef())) {
            _incompatiblePackages.remove(pi);
            break;
         }
      }
   }
   
   public OsgiUsageValidationService getUsageValidationService() {
      return _usageValidationService;
   }
   
   public void setUsageValidationService(
         final OsgiUsageValidationService usageValidationService) {
      this._usageValidationService = usageValidationService;
   }
   

   /**
    * Statuses that a plugin-package can have considering the deployment process.
    *
    */
   private enum DeploymentStatus {
      /**
       * The names of these constants are stored as strings in package metadata, so renaming one
       * changes what clients read.
       */
      undeployed               /* not deployed */,
      deployedAndEnabled       /* deployed and enabled */,
      deployedAndDisabled      /* deployed and disabled */
   }

   /**
    * Holds the singleton instance.
    *
    */
   private static class ExtensionManagerHolder {
      /**
       * The holder class is initialized on first access to getInstance, which gives lazy,
       * thread-safe creation of the single instance.
       */
      private final static ExtensionManager _instance
         = new ExtensionManager();

      private ExtensionManagerHolder() {
      }
   }

   /**
    * Represents a list of extensions for a specific extension point id.
    * The list allows concurrent updates and concurrent reads.
    *
    */
   private static class ExtensionList implements Iterable<ExtensionInfo> {

      /**
       * Readers iterate snapshots of the copy-on-write list without locking. The lock only
       * serializes append, sort and removal against each other.
       */
      private final CopyOnWriteArrayList<ExtensionInfo> _list =
         new CopyOnWriteArrayList<ExtensionInfo>();

      private final ReentrantLock _lock = new ReentrantLock();

      /**
       * Starts as true because an empty list needs no sort. Any append or removal clears it.
       */
      private volatile boolean _isSorted = true;

      public ExtensionList() {
      }

      /**
       * Appends a group of elements to the list. Do not sort the list for
       * performance reason (the sort and the append actions are decorrelated).
       *
       * @param elements The elements to be appended.
       */
      public void append(final Collection<ExtensionInfo> elements) {
         final ReentrantLock lock = _lock;

         try {
            lock.lock();
            _list.addAll(elements);

            _isSorted = false;
         } finally {
            lock.unlock();
         }
      }

      /**
       * Sort the list only if it was changed since the last sort.
       *
       * @return TRUE if the list was sorted.
       */
      public boolean sort() {
         final ReentrantLock lock = _lock;

         try {
            lock.lock();

            if (_isSorted) {
               return false;
            }

            final ExtensionSorter extSorter = new ExtensionSorter();

            extSorter.sort(_list);
            _isSorted = true;

            return true;
         } finally {
            lock.unlock();
         }
      }

      /**
       * Removes from the list all extensions of a given plugin.
       *
       * @param pluginRef The plugin reference.
       *
       * @return The identifiers of the removed extensions.
       */
      public List<String> removeByPluginRef(final IdVersionPair pluginRef) {
         final List<String> result = new ArrayList<String>();
         final ReentrantLock lock = _lock;

         try {
            lock.lock();

            final Collection<ExtensionInfo> removedExts =
               new ArrayList<ExtensionInfo>(_list.size());

            // Iterating this walks a snapshot, so the matches are collected first and then removed
            // in one removeAll call.
            for (final ExtensionInfo ext : this) {
               if (ext.getPluginRef().equals(pluginRef)) {
                  removedExts.add(ext);
                  result.add(ext.getId());
               }
            }

            if (!removedExts.isEmpty()) {
               _list.removeAll(removedExts);
               _isSorted = false;
            }
         } finally {
            lock.unlock();
         }

         return result;
      }

      @Override
      public Iterator<ExtensionInfo> iterator() {
         // Returns a snapshot iterator. A reader running during an append may see the new elements
         // before they are sorted.
         return _list.iterator();
      }
   }

   /**
    * Represents a pending template instance to be added to the manager.
    *
    */
   private static class PendingTemplateInstanceInfo {
      private TemplateInstanceInfo _templateInstanceInfo = null;
      private Map<String, String> _metadata = null;

      /**
       * Creates an instance.
       *
       * @param templateInstanceInfo The information about the pending template instance.
       * @param metadata the metadata (for parsing, for example serverGuids when creating
       * path filters).
       */
      public PendingTemplateInstanceInfo (TemplateInstanceInfo templateInstanceInfo, Map<String, String> metadata) {
         this._templateInstanceInfo = templateInstanceInfo;
         this._metadata = metadata;
      }

      public TemplateInstanceInfo getTemplateInstanceInfo() {
         return _templateInstanceInfo;
      }

      public Map<String, String> getMetadata() {
         return _metadata;
      }
   }
}
