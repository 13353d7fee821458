/*
 * Turns Component Manager services that expose a vSphere Client plugin endpoint into plugin
 * packages, downloads and unzips them into local directories, and registers them with the
 * extension service. On each session start it searches the Component Manager with the criteria
 * built in the constructor and maps each result to a CMPackageInfo. Packages not yet known are
 * downloaded in parallel on a shared pool, and the resulting refs are stored in the HTTP session.
 * filterPackages later uses those session refs to hide CM packages from sessions that did not
 * receive them, and undeploy events drop a package's ref and delete its directory. The refs in
 * _registeredPackageRefs are shared across all sessions, and per-directory locks keep a download
 * and a deletion of the same directory from overlapping.
 */
package com.vmware.vise.vim.cm.impl;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceEndPointType;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.impl.cis.cm.SearchCriteriaImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceEndPointTypeImpl;
import com.vmware.vise.extensionfw.ExtensionFilter;
import com.vmware.vise.extensionfw.ExtensionListener;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageEvent;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.FileUtil;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.ZipUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.common.Environment;
import com.vmware.vise.util.concurrent.QueuingCachedThreadPool;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.io.StreamUtil;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.cm.ComponentManagerConnectionException;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;
import com.vmware.vise.vim.extension.util.VcExtensionUtil;
import com.vmware.vise.vim.internal.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CmExtensionManager implements UserSessionListener, ExtensionFilter, ExtensionListener {
   private static final Log _logger = LogFactory.getLog(CmExtensionManager.class);

   /**
    * Used three ways: in the search criteria, to pick the download endpoint out of each service's
    * endpoints, and as a directory level in the package cache path.
    */
   private static final String PLUGIN_ENDPOINT_TYPE_ID =
         "com.vmware.cis.vsphereclient.plugin";

   @Nonnull
   private final ComponentManagerService _cmService;
   /**
    * Null when building the criteria in the constructor threw; it is passed to search as it is.
    */
   @Nullable
   private final SearchCriteria _criteria;
   @Nonnull
   private final ExtensionService _extensionService;
   @Nullable
   private final ConfigurationService _configurationService;
   @Nullable
   private final SSLConfigurationProvider _sslConfigurationProvider;

   /**
    * Session attribute holding the Set of package refs this session obtained from the Component
    * Manager; written by sessionStarted and read by filterPackages.
    */
   private static final String SESSION_PACKAGES_REFS = "cmPackagesRefs";

   /**
    * Refs of CM packages known across all sessions; every access synchronizes on the set itself.
    * filterPackages treats any ref missing from it as a local package.
    */
   private Set<IdVersionPair> _registeredPackageRefs = new HashSet<IdVersionPair>();
   /**
    * Holds one monitor object per package directory, created on demand by getPackageDirLock and
    * removed after an undeploy.
    */
   private ConcurrentMap<File, Object> _lockByPackageDir = new ConcurrentHashMap<File, Object>();

   public CmExtensionManager(ExtensionService extensionService,
                             ComponentManagerService cmService,
                             ConfigurationService configurationService) {
      // No SSL provider is passed, so HTTPS downloads use SSLBuilder's own defaults plus the
      // thumbprint check.
      this(/*validate*/ false, extensionService, cmService, configurationService, /*sslConfigurationProvider*/ null);
   }

   /**
    * Constructor
    *
    * @param extensionService the extension service that must manage this set of CM extensions
    * @param cmService        the component manager service
    * @param provider         used to configure the outbound connection.
    */
   public CmExtensionManager(@Nonnull ExtensionService extensionService,
                             @Nonnull ComponentManagerService cmService,
                             @Nullable ConfigurationService configurationService,
                             @Nonnull SSLConfigurationProvider provider) {
      // Null-checks the required arguments before delegating; the configuration service may still
      // be null.
      this(
            /*validate*/ true,
            ValidationUtil.notNull(extensionService, "extensionService is null"),
            ValidationUtil.notNull(cmService, "cmService is null"),
            configurationService,
            ValidationUtil.notNull(provider, "sslConfigurationProvider is null"));
   }

   /**
    * Constructor
    *
    * @param extensionService the extension service that must manage this set of CM extensions
    * @param cmService        the component manager service
    */
   private CmExtensionManager(boolean validate,
                              ExtensionService extensionService,
                              ComponentManagerService cmService,
                              ConfigurationService configurationService,
                              SSLConfigurationProvider sslConfigurationProvider) {
      this._extensionService = extensionService;
      this._cmService = cmService;
      _configurationService = configurationService;
      _sslConfigurationProvider = sslConfigurationProvider;
      // The criteria asks for services with an http-protocol endpoint of the plugin type. Any
      // exception while building it leaves _criteria null instead of failing construction.
      SearchCriteria localCriteria = null;
      try {
         localCriteria = new SearchCriteriaImpl();
         ServiceEndPointType endpointType = new ServiceEndPointTypeImpl();
         endpointType.setEndPointProtocol(ServiceEndPointType.EndPointProtocol.http.toString());
         endpointType.setTypeId(PLUGIN_ENDPOINT_TYPE_ID);
         localCriteria.setEndPointType(endpointType);
      } catch (Exception e) {
         localCriteria = null;
      }
      this._criteria = localCriteria;
   }

   @Override
   public void sessionStarted(HttpSessionEvent event, Locale locale) throws Exception {
      final String sessionId = event.getSession().getId();
      _logger.debug("Component Manager Extensions session init start " + sessionId);

      try {
         // Search, mapping, download and registration all run inside session start; addPackages
         // blocks until every submitted download finishes.
         ServiceInfo[] allServices = _cmService.search(_criteria);
         List<CMPackageInfo> allPackages = getCMPackages(allServices);
         Set<IdVersionPair> cmPackagesRefs = addPackages(allPackages);

         //Add the packages to the list, only if they are not empty
         if (!cmPackagesRefs.isEmpty()) {
            // Stored only in this session, so another session's filterPackages does not see these
            // refs.
            SessionUtil.setData(SESSION_PACKAGES_REFS, cmPackagesRefs, event.getSession());
         }
      } catch (ComponentManagerConnectionException e) {
         // Connection failures reach the caller of sessionStarted.
         _logger.error("Error when fetching vSphere Client plugins from " +
               "Component Manager. - " + e.getMessage());
         throw e;
      } catch (Exception e) {
         // Any other failure is logged and swallowed, so the session starts without CM plugins and
         // no refs are stored for it.
         _logger.error("Error when fetching vSphere Client plugins from Component Manager " +
               "(SSO may be disabled). ", e);
      }

      _logger.debug("Component Manager Extensions session init complete " + sessionId);
   }

   @Override
   public void sessionEnded(HttpSessionEvent event) throws Exception {
      // Do nothing
   }

   @Override
   public void handleEvent(PluginPackageEvent event) throws Exception {
      // Only undeploy events matter here; every other event type is ignored.
      if (!event.getType().equals("pluginPackageUndeployed")) {
         return;
      }

      PluginPackageInfo[] packageInfos = event.getPluginPackageInfos();
      for (PluginPackageInfo packageInfo : packageInfos) {
         packageUndeployed(packageInfo.getPackageRef());
      }
   }

   @Override
   public void filterPackages(Set<IdVersionPair> packageRefs) {
      // Null when this session stored no refs, because it found no CM packages or the fetch
      // failed. In that case every package in _registeredPackageRefs is removed from the caller's
      // set.
      Set<IdVersionPair> cmPackageRefs =
            (Set<IdVersionPair>) SessionUtil.getData(SESSION_PACKAGES_REFS);

      Iterator<IdVersionPair> iter = packageRefs.iterator();
      while (iter.hasNext()) {
         IdVersionPair packageRef = iter.next();
         boolean localPackage;

         // Example: session A registered ref R, and session B's stored set lacks R, so R is
         // dropped from B's list. A ref L that was never registered here is local and always
         // stays.
         synchronized (_registeredPackageRefs) {
            localPackage = !_registeredPackageRefs.contains(packageRef);
         }

         if (localPackage ||
             (cmPackageRefs != null && cmPackageRefs.contains(packageRef))) {
            continue;
         }

         // Removes through the iterator, so the caller's set is changed in place.
         iter.remove();
      }
   }

   private void packageUndeployed(IdVersionPair packageRef) {
      synchronized (_registeredPackageRefs) {
         // The ref is dropped first so that the next session start downloads and registers the
         // package again.
         _registeredPackageRefs.remove(packageRef);
      }

      File packageDir = getPackageDir(packageRef);

      synchronized (getPackageDirLock(packageDir)) {
         try {
            if (packageDir.exists()) {
               _logger.info("Delete Component Manager package directory '" + packageDir +
                            "' because the package is undeployed.");

               FileUtil.deleteDir(packageDir);
            }
         } finally {
            // The lock entry goes even if deletion throws; a later getPackageDirLock call creates
            // a fresh lock object.
            removePackageDirLock(packageDir);
         }
      }
   }

   private List<CMPackageInfo> getCMPackages(ServiceInfo[] services) {
      List<CMPackageInfo> packagesInfo = new ArrayList<CMPackageInfo>();
      // A null or empty search result yields an empty list, and addPackages then has nothing to
      // do.
      if (services == null || services.length == 0) {
         return packagesInfo;
      }

      for (ServiceInfo serviceInfo : services) {
         // Services without endpoints are skipped silently. A service with no service type is
         // logged and skipped.
         if (serviceInfo.getServiceEndPoints() == null ||
             serviceInfo.getServiceEndPoints().length == 0) {
            continue;
         }

         if (serviceInfo.getServiceType() == null) {
            _logger.error(
                  "Component manager extension '" + serviceInfo.getServiceId() +
                  "' has empty service type, skip.");
            continue;
         }

         CMPackageInfo packageInfo = new CMPackageInfo();
         // Example: product id "p" and type id "t" give package id "p.t". The version comes from
         // the service version, and the name and description are resource keys.
         packageInfo.setId(
               serviceInfo.getServiceType().getProductId() + "." + serviceInfo.getServiceType().getTypeId());
         packageInfo.setVersion(serviceInfo.getServiceVersion());
         packageInfo.setName(serviceInfo.getServiceNameResourceKey());
         packageInfo.setDescription(serviceInfo.getServiceDescriptionResourceKey());

         for (ServiceEndPoint ep : serviceInfo.getServiceEndPoints()) {
            if (ep.getEndPointType() == null) {
               continue;
            }

            // When several endpoints match the plugin type, the later one overwrites url and
            // certificate.
            if (PLUGIN_ENDPOINT_TYPE_ID.equals(ep.getEndPointType().getTypeId())) {
               packageInfo.url = ep.getUrl().toString();
               if (ep.getSslTrust() != null && ep.getSslTrust().length > 0) {
                  // Only the first trust entry is kept; its thumbprint pins the HTTPS download in
                  // writePackageToFile.
                  packageInfo.certificate = ep.getSslTrust()[0];
               }
            }
         }

         packagesInfo.add(packageInfo);
      }

      return packagesInfo;
   }

   /**
    * Add packages for the component manager service
    *
    * @return added packages that will be stored in the session for future logins.
    */
   private Set<IdVersionPair> addPackages(Collection<CMPackageInfo> packagesInfo) {
      List<Future<IdVersionPair>> futures = new ArrayList<Future<IdVersionPair>>();
      final Set<IdVersionPair> cmPackagesRefs = new HashSet<IdVersionPair>();

      for (final CMPackageInfo packageInfo : packagesInfo) {
         IdVersionPair packageRef = packageInfo.getPackageRef();
         try {
            boolean packageExists;

            // Both checks run under the same lock. A package known here or to the extension
            // service counts as present and is not downloaded again.
            synchronized (_registeredPackageRefs) {
               packageExists = _registeredPackageRefs.contains(packageRef);

               if (!packageExists) {
                  packageExists =
                        _extensionService.getPluginPackageInfo(packageRef) != null;
               }
            }

            if (packageExists) {
               cmPackagesRefs.add(packageRef);
               continue;
            }

            // Captures the calling thread's session context so that the worker runs
            // downloadAndAddPackage with it. The finally block clears it because pool threads are
            // reused.
            final SessionUtil.ThreadContext threadContext = SessionUtil.getThreadContext(true);

            Callable<IdVersionPair> task = new Callable<IdVersionPair>() {
               @Override
               public IdVersionPair call() {
                  SessionUtil.setThreadContext(threadContext);
                  try {
                     return downloadAndAddPackage(packageInfo);
                  } finally {
                     SessionUtil.setThreadContext(null);
                  }
               }
            };

            // Tasks run concurrently on the static pool. A failure while checking or submitting
            // only skips that package.
            Future<IdVersionPair> f = EXECUTOR.submit(task);
            futures.add(f);
         } catch (Exception e) {
            _logger.error("Adding Component Manager extension " + packageRef + " failed", e);
         }
      }

      // Waits for each future in submission order; null results and failed tasks are left out of
      // the set.
      getAddedPackageRefs(futures, cmPackagesRefs);

      synchronized (_registeredPackageRefs) {
         // Both existing and newly added refs are recorded globally, so later sessions find them
         // without downloading.
         _registeredPackageRefs.addAll(cmPackagesRefs);
      }

      return cmPackagesRefs;
   }

   private static void getAddedPackageRefs(List<Future<IdVersionPair>> futures,
                                           Set<IdVersionPair> resultSet) {
      for (Future<IdVersionPair> f : futures) {
         try {
            // get() waits with no timeout, so a slow download delays the whole session start.
            IdVersionPair packageRef = f.get();
            if (packageRef != null) {
               resultSet.add(packageRef);
            }
         } catch (Exception e) {
            _logger.error("Adding Component Manager extension failed", e);
         }
      }
   }

   /**
    * A null directory means the download or unzip failed; the package is then not counted for the
    * session.
    */
   private IdVersionPair downloadAndAddPackage(CMPackageInfo packageInfo) {
      File packageDir = downloadPackage(packageInfo);
      if (packageDir == null) {
         return null;
      }

      // The directory must be set before registration, because it is where the extracted package
      // contents are.
      packageInfo.setDirectory(packageDir);
      IdVersionPair packageRef = null;

      try {
         Set<IdVersionPair> packageRefs =
            _extensionService.addPluginPackages(new PluginPackageInfo[] { packageInfo });

         // Only a result of exactly one ref counts as success; any other result leaves the ref
         // null.
         if (packageRefs != null && packageRefs.size() == 1) {
            packageRef = packageRefs.iterator().next();
         }
      } catch (Exception e) {
         _logger.error("Adding Component Manager extension " + packageInfo.getPackageRef() + " failed", e);
      }

      return packageRef;
   }

   private File downloadPackage(CMPackageInfo packageInfo) {
      File packageDir = getPackageDir(packageInfo.getPackageRef());

      synchronized (getPackageDirLock(packageDir)) {
         // A false result means the directory was not created by this call, for example because it
         // already exists, so no download happens. Every failure path below deletes the directory
         // so the next attempt starts from scratch.
         if (!packageDir.mkdirs()) {
            // The package directory was not newly created. Return it as is.
            return packageDir;
         }

         File tempPackageFile = null;

         try {
            // The package is first downloaded to a temporary zip and then unzipped into the
            // package directory. The finally block deletes the temp file, and deleteOnExit covers
            // the case where that delete does not happen.
            tempPackageFile = File.createTempFile("vmw-pckg", ".zip");
            tempPackageFile.deleteOnExit();

            try {
               writePackageToFile(packageInfo, tempPackageFile);
            } catch (IOException | GeneralSecurityException e) {
               _logger.warn(String.format("Could not download bundle from %s: %s", packageInfo.url, e.toString()));
               FileUtil.deleteDir(packageDir);

               return null;
            }

            ZipFile zf = null;
            try {
               zf = new ZipFile(tempPackageFile);
               ZipUtil.unzip(zf, packageDir);
            } catch (IOException e) {
               _logger.warn(String.format("Could not unzip bundle downloaded from %s: %s", packageInfo.url, e.toString()));
               FileUtil.deleteDir(packageDir);

               return null;
            } finally {
               // Closes the ZipFile whether or not unzipping succeeded.
               StreamUtil.close(zf);
            }

            return packageDir;
         } catch (Exception e) {
            _logger.error(String.format("Error handling package %s. ", packageInfo.url), e);
            FileUtil.deleteDir(packageDir);

            return null;
         } finally {
            if (tempPackageFile != null) {
               tempPackageFile.delete();
            }
         }
      }
   }

   private void writePackageToFile(CMPackageInfo packageInfo, File tempPackageFile) throws IOException, GeneralSecurityException {
      String certificate = packageInfo.certificate;
      URL url = new URL(packageInfo.url);
      InputStream packageInputStream = null;

      String protocol = url.getProtocol();

      // HTTPS with a certificate pins the connection to the certificate's thumbprint and applies
      // the configured read and connect timeouts. Plain HTTP, and HTTPS without a certificate, go
      // through the configuration check on the next branch.
      if ("https".equals(protocol) && !StringUtil.isNullOrEmpty(certificate)) {
         String clientThumbprint = CertificateUtil.getThumbprint(certificate);
         SSLBuilder sslBuilder = new SSLBuilder();
         if (_sslConfigurationProvider != null) {
            sslBuilder.sslConfigurationProvider(_sslConfigurationProvider);
         }

         sslBuilder.socketReadTimeout(Config.CM_EXTENSION_MANAGER_SOCKET_READ_TIMEOUT.toIntMillis());
         sslBuilder.socketConnectionTimeout(Config.CM_EXTENSION_MANAGER_SOCKET_CONNECTION_TIMEOUT.toIntMillis());
         sslBuilder.thumbprint(clientThumbprint);

         packageInputStream = sslBuilder.buildHttpClientIgnoreErrors()
               .executeMethodResponseAsStream(packageInfo.url, null, null);
      } else if (!VcExtensionUtil.isHttpDownloadAllowed(_configurationService)) {
            _logger.error("The plugin package (" + packageInfo.getId() +
                  ") download " + "was blocked because the URL is " +
                  "not secure. To allow http URLs add allowHttp=true to" +
                  " webclient.properties");
                  return;
      } else {
         // Reached only when configuration allows http downloads; the URL is opened directly,
         // without thumbprint pinning.
         packageInputStream = url.openStream();
      }
      try {
         FileUtil.writeFile(packageInputStream, tempPackageFile);
      } finally {
         // The stream is closed even when writing the file fails.
         packageInputStream.close();
      }
   }

   /**
    * The fast path is get, then putIfAbsent. If two threads race, both end up with whichever
    * object was stored first, so they share one monitor.
    */
   private Object getPackageDirLock(File packageDir) {
      Object lock = this._lockByPackageDir.get(packageDir);
      if (lock == null) {
         lock = new Object();
         Object existingLock = this._lockByPackageDir.putIfAbsent(packageDir, lock);
         if (existingLock != null) {
            lock = existingLock;
         }
      }

      return lock;
   }

   private Object removePackageDirLock(File packageDir) {
      return this._lockByPackageDir.remove(packageDir);
   }


   private File getPackageDir(IdVersionPair packageRef) {
      // Example: id "p.t" and version "1.0" give <client app
      // data>/cm-service-packages/com.vmware.cis.vsphereclient.plugin/p.t-1.0, so each id and
      // version pair has its own directory.
      String dirName = packageRef.getId() + "-" + packageRef.getVersion();

      File appDataDir = new File(Environment.clientAppDataFolder());
      File extensionsAppDataDir = new File(appDataDir, "cm-service-packages");
      File packageAppDataDir = new File(extensionsAppDataDir, PLUGIN_ENDPOINT_TYPE_ID);
      File packageDir = new File(packageAppDataDir, dirName);
      return packageDir;
   }

   /**
    * Used internally to pass some CM specific data about the plugin
    * from the {@link CmExtensionManager} to the {@link ExtensionServiceImpl}
    */
   @VisibleForTesting
   static class CMPackageInfo extends PluginPackageInfo {
      /**
       * Download URL and trust certificate taken from the plugin endpoint by getCMPackages.
       */
      public String url;
      public String certificate;
   }

   private static final String POOL_NAME = "cm-extension-manager-pool";
   /**
    * Static pool shared by every instance and created when the class loads; all package downloads
    * run on it.
    */
   private static final ExecutorService EXECUTOR = ThreadPoolFactory.newQueingCachedThreadPool(
         10, new WorkerThreadFactory(POOL_NAME),
         10, TimeUnit.SECONDS,
         1, TimeUnit.MINUTES,
         QueuingCachedThreadPool.TaskExpirationPolicy.CALLER_RUNS);
}
