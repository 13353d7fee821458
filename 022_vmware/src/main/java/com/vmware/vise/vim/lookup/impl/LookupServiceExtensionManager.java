package com.vmware.vise.vim.lookup.impl;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vim.binding.lookup.SearchCriteria;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceEndpoint;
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
import com.vmware.vise.util.common.Environment;
import com.vmware.vise.util.concurrent.BlockingUtil;
import com.vmware.vise.util.concurrent.QueuingCachedThreadPool;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.io.StreamUtil;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;
import com.vmware.vise.vim.internal.Config;
import com.vmware.vise.vim.lookup.LookupService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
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
import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Retrieve NGC extensions from lookup service (LS).
 *  
 *  Uses the provided extensionService to register the new NGC extensions
 *  and apply the appropriate filter on the list of retrieved extensions.
 *  
 */
public class LookupServiceExtensionManager implements UserSessionListener, ExtensionFilter, ExtensionListener {

   private static final Log _logger =
         LogFactory.getLog(LookupServiceExtensionManager.class);

   @Nonnull
   private final LookupService _lookupService;
   @Nullable
   private final SearchCriteria _criteria;
   @Nonnull
   private final ExtensionService _extensionService;
   // The type of plugin extensions registered for the particular NGC client
   // (ExtensionService) that uses this class.  - for example
   // NGCHybridExtension, NGCExtension, etc.)
   @Nonnull
   private final String _extensionType;
   @Nullable
   private final SSLConfigurationProvider _sslConfigurationProvider;


   private static final String SESSION_PACKAGES_REFS =
         "lsPackagesRefs";

   /*
    * This set contains all the lookup service package refs that
    * have been added to the system. It is shared across different
    * NGC clients.
    */
   private Set<IdVersionPair> _registeredPackageRefs =
         new HashSet<IdVersionPair>();

   /*
    * This map holds as a key the directory in which a package's resources
    * are extracted and as a value a lock object that controls the access
    * to that directory.
    */
   private ConcurrentMap<File, Object> _lockByPackageDir =
         new ConcurrentHashMap<File, Object>();

   // thread pool configuration params
   private static final String POOL_NAME = "lookup-service-extension-mngr-pool";
   private static final ExecutorService EXECUTOR = ThreadPoolFactory.newQueingCachedThreadPool(
         10,
         new WorkerThreadFactory(POOL_NAME),
         10, TimeUnit.SECONDS,
         1, TimeUnit.MINUTES,
         QueuingCachedThreadPool.TaskExpirationPolicy.CALLER_RUNS);

   /**
    * Creates an instance.
    *
    * @param extensionService the extension service into which we inject the new
    *    extensions, never <code>null</code>
    * @param lookupService the lookup service from which to get extensions,
    *       or <code>null</code> if no lookup service is to be used
    * @param extensionType the extension type, never <code>null</code>
    */
   public LookupServiceExtensionManager(
         ExtensionService extensionService,
         LookupService lookupService,
         String extensionType) {
      this(false, extensionService, lookupService, extensionType, null);
   }
   
   
   /**
    * Creates an instance.
    *
    * @param extensionService the extension service into which we inject the new
    *       extensions, never <code>null</code>
    * @param lookupService the lookup service from which to get extensions,
    *       never <code>null</code>
    * @param extensionType the extension type, never <code>null</code>
    * @param sslConfigurationProvider An object that provides a set of trusted certificates, 
    *                                 never <code>null</code>
    */
   public LookupServiceExtensionManager(
         @Nonnull ExtensionService extensionService,
         @Nonnull LookupService lookupService,
         @Nonnull String extensionType,
         @Nonnull SSLConfigurationProvider sslConfigurationProvider) {
      this(true,
           ValidationUtil.notNull(extensionService, "extensionService is null"),
           ValidationUtil.notNull(lookupService, "lookupService is null"),
           ValidationUtil.notNull(extensionType, "extensionType is null"),
           ValidationUtil.notNull(sslConfigurationProvider, "sslConfigurationProvider is null"));
   }

   private LookupServiceExtensionManager(
         boolean constructorThatUsesSSLConfgurationProvider,
         ExtensionService extensionService,
         LookupService lookupService,
         String extensionType,
         SSLConfigurationProvider sslConfigurationProvider) {
      _extensionService = extensionService;
      _lookupService = lookupService;
      _extensionType = extensionType;
      _sslConfigurationProvider = sslConfigurationProvider;

      SearchCriteria searchCriteria;
      try {
         searchCriteria = new SearchCriteria();
         searchCriteria.serviceType = new URI(_extensionType);
      } catch (Exception e) {
         searchCriteria = null;
      }
      _criteria = searchCriteria;
   }

   @Override
   public void sessionStarted(HttpSessionEvent event, Locale locale)
         throws Exception {
      if (_logger.isDebugEnabled()) {
         String sessionId = SessionUtil.getHashedSessionId(event.getSession());
         _logger.debug("LS Extensions session init start " + sessionId);
      }

      try {
         Service[] services = _lookupService.find(_criteria);
         List<LSPackageInfo> infos = getLSPackages(services);

         Set<IdVersionPair> lsPackageRefs = addPackages(infos);

         if (!lsPackageRefs.isEmpty()) {
            SessionUtil.setData(SESSION_PACKAGES_REFS,
                  lsPackageRefs, event.getSession());
         }
      } catch (Exception e) {
         _logger.error(
               "Error when fetching NGC plugins from LookupService "
               + "(SSO may be disabled).", e);
      }

      if (_logger.isDebugEnabled()) {
         String sessionId = SessionUtil.getHashedSessionId(event.getSession());
         _logger.debug("LS Extensions session init complete " + sessionId);
      }
   }

   @Override
   public void sessionEnded(HttpSessionEvent event) throws Exception {}

   public void handleEvent(PluginPackageEvent event) throws Exception {
      final String undeployedType = "pluginPackageUndeployed";

      final String eventType = event.getType();
      if (!eventType.equals(undeployedType)) {
         return;
      }
      PluginPackageInfo[] pluginPackageInfos =
            event.getPluginPackageInfos();
      for (PluginPackageInfo pluginPackageInfo : pluginPackageInfos) {
         IdVersionPair packageRef = pluginPackageInfo.getPackageRef();
         this.packageUndeployed(packageRef);
      }
   }

   public void filterPackages(Set<IdVersionPair> packageRefs) {
      Set<IdVersionPair> sessionPackageRefs =
            (Set<IdVersionPair>) SessionUtil.getData(SESSION_PACKAGES_REFS);

      Iterator<IdVersionPair> iterator = packageRefs.iterator();
      while (iterator.hasNext()) {
         IdVersionPair packageRef = iterator.next();

         boolean containsGlobal;
         synchronized (_registeredPackageRefs) {
            containsGlobal = _registeredPackageRefs.contains(packageRef);
         }

         if (containsGlobal) {
            boolean containsSession =
                  sessionPackageRefs != null
                  && sessionPackageRefs.contains(packageRef);
            if (!containsSession) {
               iterator.remove();
            }
         }
      }
   }

   private void packageUndeployed(IdVersionPair packageRef) {
      synchronized (_registeredPackageRefs) {
         _registeredPackageRefs.remove(packageRef);
      }

      File directory = getPackageDir(packageRef);
      Object lock = getPackageDirLock(directory);
      synchronized (lock) {
         try {
            if (directory.exists()) {
               _logger.info("Delete lookup-service package directory '"
                     + directory
                     + "' because the package is undeployed.");
               FileUtil.deleteDir(directory);
            }
         } finally {
            removePackageDirLock(directory);
         }
      }
   }

   private List<LSPackageInfo> getLSPackages(Service[] services) {
      List<LSPackageInfo> result = new ArrayList<>();
      if (services == null || services.length == 0) {
         return result;
      }

      for (Service service : services) {
         if (service.endpoints != null && service.endpoints.length == 1) {
            if (StringUtil.isNullOrEmpty(service.productId)) {
               _logger.error("Lookup-service extension '"
                     + service.serviceName
                     + "' has empty productId, skip.");
               continue;
            }
            LSPackageInfo info = new LSPackageInfo();
            info.setId(service.productId);
            info.setVersion(service.version);
            info.setName(service.serviceName);
            info.setDescription(service.description);

            ServiceEndpoint endpoint = service.endpoints[0];

            info.url = endpoint.url.toString();
            info.certificate = endpoint.sslTrustAnchor;

            result.add(info);
         }
      }
      return result;
   }

   /**
    * Add a the given LS packages to the extension service.
    * <ul>
    * <li>this method blocks until all packages are downloaded and added</li>
    * <li>package resources are downloaded on local disk in
    * clientAppDataFolder/lookup-service-packages/extensionType/id-version
    * </ul>
    *
    * @param infos LS packages
    * @return the set of packages ref successfully added
    */
   private Set<IdVersionPair> addPackages(Collection<LSPackageInfo> infos)  {
      List<Future<IdVersionPair>> futures = new ArrayList<>();
      Set<IdVersionPair> lsPackageRefs = new HashSet<IdVersionPair>();

      for (final LSPackageInfo info : infos) {

         IdVersionPair packageRef = info.getPackageRef();
         try {
            boolean isRegistered;
            synchronized (_registeredPackageRefs) {
               isRegistered = _registeredPackageRefs.contains(packageRef);
               if (!isRegistered) {
                  PluginPackageInfo pluginPackageInfo =
                        _extensionService.getPluginPackageInfo(packageRef);
                  isRegistered = pluginPackageInfo != null;
               }
            }
            if (isRegistered) {
               lsPackageRefs.add(packageRef);
               continue;
            }

            // download/unzip/register is time consuming so better delegate it to a threadpool
            // but user sessions uses a ThreadLocal to contain session info; it needs to be
            // transferred to the threadpool, that does not run in the user servlet session thread
            final SessionUtil.ThreadContext threadContext = SessionUtil.getThreadContext(true);
            Callable<IdVersionPair> callable = new Callable<IdVersionPair>() {

               @Override
               public IdVersionPair call() {
                  SessionUtil.setThreadContext(threadContext);
                  try {
                     return downloadAndAddPackage(info);
                  } finally {
                     SessionUtil.setThreadContext(null);
                  }
               }
            };
            futures.add(EXECUTOR.submit(callable));
         } catch (Exception e) {
            _logger.error("Adding lookup-service extension "
                  + packageRef
                  + " failed",
                  e);
         }
      }
      getAddedPackageRefs(futures, lsPackageRefs);
      synchronized(_registeredPackageRefs) {
         _registeredPackageRefs.addAll(lsPackageRefs);
      }
      return lsPackageRefs;
   }

   private static void getAddedPackageRefs(List<Future<IdVersionPair>> futures,
         Set<IdVersionPair> packageRefs)
   {
      // Wait for each future separately and collect the added package refs.
      for (Future<IdVersionPair> future : futures) {
         try {
            IdVersionPair packageRef = BlockingUtil.getUninterruptibly(future);
            if (packageRef != null) {
               packageRefs.add(packageRef);
            }
         } catch (Exception e) {
            _logger.error("Adding lookup-service extension failed", e);
         }
      }
   }

   private IdVersionPair downloadAndAddPackage(LSPackageInfo info) {
      File packageDir = downloadPackage(info);
      if (packageDir == null) {
         return null;
      }
      info.setDirectory(packageDir);

      IdVersionPair result = null;
      try {
         Set<IdVersionPair> packageRefs =
               _extensionService.addPluginPackages(new PluginPackageInfo[] {info});
         if (packageRefs != null && packageRefs.size() == 1) {
            result = packageRefs.iterator().next();
         }
      } catch (Exception e) {
         _logger.error("Adding lookup-service extension "
               + info.getPackageRef()
               + " failed",
               e);
      }
      return result;
   }

   /**
    * Download and unzip the LS package resources to a disk directory.
    *
    * @param info the package info
    * @return the package directory, or <code>null</code> if the download
    *    or the unzip failed
    */
   private File downloadPackage(LSPackageInfo info) {
      File packageDir = getPackageDir(info.getPackageRef());
      Object lock = getPackageDirLock(packageDir);

      synchronized (lock) {
         boolean ok = packageDir.mkdirs();
         if (!ok) {
            // already downloaded
            return packageDir;
         }

         File zipFile = null;
         try {
            zipFile = File.createTempFile("vmw-pckg", ".zip");
            try {
               writePackageToFile(info, zipFile);
            } catch (IOException | GeneralSecurityException e) {
               _logger.warn(String.format(
                     "Could not download bundle from %s: %s",
                     info.url,
                     e.toString()));
               FileUtil.deleteDir(packageDir);
               return null;
            }

            // unzip into the package directory
            ZipFile zip = null;
            try {
               zip = new ZipFile(zipFile);
               ZipUtil.unzip(zip, packageDir);
            } catch (IOException e) {
               _logger.warn(String.format(
                     "Could not unzip bundle downloaded from %s: %s",
                     info.url,
                     e.toString()));
               FileUtil.deleteDir(packageDir);
               return null;
            } finally {
               StreamUtil.close(zip);
            }
            return packageDir;
         } catch (Exception e) {
            _logger.error(String.format("Error handling package %s. ", info.url), e);
            FileUtil.deleteDir(packageDir);
            return null;
         } finally {
            if (zipFile != null) {
               zipFile.delete();
            }
         }
      }
   }

   /**
    * Downloads the plugin's zip to a file(can be secure if a certificate
    * is provided)
    * @throws IOException
    * @throws GeneralSecurityException
    */
   private void writePackageToFile(LSPackageInfo info, File zipFile)
         throws IOException, GeneralSecurityException {
      String certificate = info.certificate;
      URL url = new URL(info.url);
      String protocol = url.getProtocol();

      InputStream input = null;
      if ("https".equals(protocol) && !StringUtil.isNullOrEmpty(certificate)) {
         // hack where we use client-sdk CertificateUtil to compute a thumbprint
         // from the certificate
         // before doing the actual download with client-sdk SSLBuilder
         String thumbprint = CertificateUtil.getThumbprint(certificate);
         try {
            SSLBuilder sslBuilder = new SSLBuilder();
            if (_sslConfigurationProvider != null) {
               sslBuilder.sslConfigurationProvider(_sslConfigurationProvider);
            }
            sslBuilder.socketReadTimeout(
                  Config.LS_EXTENSION_MANAGER_SOCKET_READ_TIMEOUT.toIntMillis());
            sslBuilder.socketConnectionTimeout(
                  Config.LS_EXTENSION_MANAGER_SOCKET_CONNECTION_TIMEOUT.toIntMillis());

            input = sslBuilder.thumbprint(thumbprint)
                  .buildHttpClientIgnoreErrors()
                  .executeMethodResponseAsStream(info.url, null, null);
         } catch (SSLHandshakeException e) {
            // The handshake with the default protocols failed, so retry
            // explicitly with the TLSv1 protocol.
            if(!StringUtil.isNullOrEmpty(thumbprint)) {
               _logger.info("SSL handshake exception is detected {" + e.getMessage() + "}, "
                     + "trying explicitly using TLSv1 protocol.");
               final String[] TLSV1_PROTOCOLS = new String[] {"TLSv1"};
               input = new SSLBuilder().enabledProtocols(TLSV1_PROTOCOLS)
                     .thumbprint(thumbprint).buildHttpClientIgnoreErrors()
                     .executeMethodResponseAsStream(info.url, null, null);
            }
         }
      } else {
         // no need to certificate, so we can use standard URL connection to
         // download the file
         input = url.openStream();
      }

      try {
         FileUtil.writeFile(input, zipFile);
      } finally {
         input.close();
      }
   }

   /**
    * Map a package to a lock object that controls the access to the package
    * storage directory
    *
    * @param directory the directory for which we need a lock
    * @return the lock controlling the access to <code>directory</code>
    */
   private Object getPackageDirLock(File directory) {
      Object result = _lockByPackageDir.get(directory);
      if (result == null) {
         Object lock = new Object();
         Object previousLock =
               _lockByPackageDir.putIfAbsent(directory, lock);
         if (previousLock != null) {
            result = previousLock;
         } else {
            result = lock;
         }
      }
      return result;
   }

   /**
    * Remove the lock for the map <storage directory, lock>
    */
   private Object removePackageDirLock(File directory) {
      return _lockByPackageDir.remove(directory);
   }

   /**
    * Returns the directory for a given package. The path is relative to
    * Environment.clientAppDataFolder()/lookup-service-packages/extension
    * type
    *
    * @param packageRef a reference to packageId plus packageVersion
    *
    * @return the directory into which the packages resources are found
    */
   private File getPackageDir(IdVersionPair packageRef) {
      final String pckgdirName = packageRef.getId() + "-" + packageRef.getVersion();

      String clientAppDataPath = Environment.clientAppDataFolder();
      File clientAppDataFolder = new File(clientAppDataPath);
      File pckgDir = new File(clientAppDataFolder, "lookup-service-packages");
      File typeDir = new File(pckgDir, _extensionType);
      File packageDir = new File(typeDir, pckgdirName);
      return packageDir;
   }

   // made public in order to allow tests to set url value
   @VisibleForTesting
   static class LSPackageInfo extends PluginPackageInfo {
      public String url;
      public String certificate;
   }
}
