package com.vmware.vise.vim.extension;

import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.extensionfw.ExtensionFilter;
import com.vmware.vise.extensionfw.ExtensionListener;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageEvent;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.FileUtil;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ZipUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.concurrent.BlockingUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.SslUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages the plugin packages published through the extension managers of
 * the vCenter servers of a session. It has 3 main responsibilities<Ul>
 *    <li>Register for session messages and provide the discovery, download and
 *    deployment of vc packages within a session</li>
 *    <li>Callback from the ExtensionService that filters the set of plug-ins
 *    down to the vc packages of the current session</li>
 *    <li>Forget and delete packages once they are undeployed</li>
 *  <Ul>
 */
public class VcExtensionManager implements UserSessionListener, ExtensionFilter, ExtensionListener {

   private static final Log _logger =
      LogFactory.getLog(VcExtensionManager.class);

   /**
    * Key to pick up the list of vCenter guids which is stored in the plugin metadata
    */
   private static final String SERVER_GUIDS = "vcServerGuids";

   /**
    * Key to pick up the list of packages that are added to the session.
    */
   private static final String SESSION_PACKAGES_REFS = "vcPackagesRefs";

   /**
    * Maximum time allowed for downloading and deploying a package
    * before timing out.
    */
   private static final Long DEPLOYMENT_TIMEOUT_MINUTES = 5L;

   /** Reference to the ExtensionService */
   private ExtensionService _extensionService;

   /**
    * A string representing the type of the Extension, different from the package type
    */
   private String _extensionType;

   /** Service that provides access to parameters from the webclient.properties
    * file */
   private ConfigurationService _configurationService;

   /**
    * This set contains only the plugin package references that exist in the
    * ExtensionService. It is changed as packages are deployed or undeployed. It
    * is used in filterPackages.
    */
   private final CopyOnWriteArraySet<IdVersionPair> _packageRefs =
            new CopyOnWriteArraySet<IdVersionPair>();

   /**
    * Package references for which a download has already been started.
    */
   private final CopyOnWriteArraySet<IdVersionPair> _allPackageRefs =
            new CopyOnWriteArraySet<IdVersionPair>();

   /**
    * Constructor of the extension manager.
    *
    * @param extService                     The Extension service to which
    *                                       packages are added.
    * @param pkgType                        The extension type associated with the
    *                                       extension manager
    * @param configurationService           Used to get proxy server information
    */
   public VcExtensionManager(ExtensionService extService, String pkgType,
                             ConfigurationService configurationService) {
      _extensionService = extService;
      _extensionType = pkgType;
      _configurationService = configurationService;
   }


   /**
    * Discovers the vc packages of the startup linked VC groups, deploys the
    * missing ones and records the packages in the session.
    *
    * @param event
    *           notifying HttpSession creation for a user.
    * @param sessionCreationTimeLocale
    *           the locale at session creation.
    */
   @Override
   public void sessionStarted(HttpSessionEvent event, Locale sessionCreationTimeLocale)
         throws Exception {
      if (_logger.isDebugEnabled()) {
         String sessionId = SessionUtil.getHashedSessionId(event.getSession());
         _logger.debug("VC Extensions session init start " + sessionId);
      }

      // Collects the package refs from every VC of every startup group for this session.
      Set<IdVersionPair> pkgRefs = new HashSet<IdVersionPair>();

      LinkedVcGroupRegistry reg = VimSessionUtil.getLinkedVcGroupRegistry(event.getSession());

      // Host client sessions get no session data, so filterPackages hides every package tracked in
      // _packageRefs from them.
      if (reg.isHostClient()) {
         //do not initialize vc-packages if no Vc
         return;
      }

      for (LinkedVcGroup group : reg.getUtils().getStartupLinkedVcGroups()) {
         for (VcService vc : group.getVcServices()) {
            String guid = vc.getServiceGuid();

            // A non-null result, even an empty list, replaces the extension manager query for this
            // VC.
            List<VcPackageInfo> pkgInfos = getLocalVcPackages(guid);

            if (pkgInfos == null) {
               //get EM for this VC
               ManagedObjectReference emRef = vc.getServiceInstanceContent().extensionManager;
               ExtensionManager extensionManagerMO = null;
               try {
                  extensionManagerMO = (ExtensionManager) group.getManagedObject(emRef);
               } catch (Exception e) {
                  _logger.error("Couldn't retrieve ExtensionManager: ", e);
                  // If the extension manager cannot be fetched, only this VC is skipped and the
                  // other VCs are still processed.
                  continue;
               }

               pkgInfos = getVcPackages(extensionManagerMO);
            }

            // addPackages waits on the downloads it starts, so session start blocks until they
            // finish or time out.
            pkgRefs.addAll(addPackages(pkgInfos, guid));
         }
      }

      // With no packages found, no session data is set, and filterPackages then treats the session
      // as having none of the managed packages.
      if (!pkgRefs.isEmpty()) {
         //session data is only set when packages were found
         SessionUtil.setData(SESSION_PACKAGES_REFS, pkgRefs, event.getSession());
      }

      if (_logger.isDebugEnabled()) {
         String sessionId = SessionUtil.getHashedSessionId(event.getSession());
         _logger.debug("VC Extensions session init complete " + sessionId);
      }
   }


   @Override
   public void sessionEnded(HttpSessionEvent event) throws Exception {
   }


   /**
    * Removes from the given set the packages managed here that were not
    * added to the current session.
    *
    * @param pkgRefs an in out param that may contain packages that are not
    * deployed in the session
    */
   @Override
   public void filterPackages(Set<IdVersionPair> pkgRefs) {

      Set<IdVersionPair> sessionPkgs = (Set<IdVersionPair>) SessionUtil
            .getData(SESSION_PACKAGES_REFS);

      Iterator<IdVersionPair> it = pkgRefs.iterator();
      while (it.hasNext()) {
         IdVersionPair pkgRef = it.next();

         // Packages not tracked here pass through untouched. Only packages in _packageRefs are
         // checked against the session.
         if (!_packageRefs.contains(pkgRef)) {
            continue;
         }

         //if checked package is in global registry
         //check if it is in the current session registry - otherwise remove it from results
         if (sessionPkgs == null || !sessionPkgs.contains(pkgRef)) {
            // A null sessionPkgs means this session recorded no packages, so every tracked package
            // is removed.
            it.remove();
         }
      }
   }


   /**
    * Handles plugin package undeploy events by forgetting the packages and
    * deleting their local directories.
    */
   @Override
   public void handleEvent(PluginPackageEvent event) throws Exception {
      // Every event type other than undeploy is ignored.
      if (!event.getType().equals("pluginPackageUndeployed")) {
         return;
      }

      PluginPackageInfo[] pkgInfos = event.getPluginPackageInfos();
      for (PluginPackageInfo pkgInfo : pkgInfos) {
         IdVersionPair pkgRef = pkgInfo.getPackageRef();

         packageUndeployed(pkgRef);
      }
   }


   private List<VcPackageInfo> getVcPackages(ExtensionManager extensionMngr) {
      List<VcPackageInfo> vcPkgInfos = new ArrayList<VcPackageInfo>();

      Extension[] exts = extensionMngr.getExtensionList();
      if (exts == null) {
         // A null extension list gives an empty list, not null.
         return vcPkgInfos;
      }

      for (Extension ext : exts) {
         VcPackageInfo pkgInfo = getVcPackageInfo(ext);
         if (pkgInfo != null) {
            vcPkgInfos.add(pkgInfo);
         }
      }
      return vcPkgInfos;
   }


   private VcPackageInfo getVcPackageInfo(Extension ext) {
      // NOTE: Currently the package version is only at the Extension.ClientInfo.version
      Extension.ClientInfo[] clientInfos = ext.client;
      if (clientInfos == null) {
         return null;
      }

      // Check to see if this extension is of the desired type.
      Extension.ClientInfo desired = null;
      // The first client of the configured type is used, and later matching clients are ignored.
      for (Extension.ClientInfo clientInfo : clientInfos) {
         if (_extensionType.equals(clientInfo.type)) {
            desired = clientInfo;
            break;
         }
      }
      // If not found, this extension has no client of the desired type.
      if (desired == null) {
         return null;
      }

      // have to be able to get the extension id, the version and the location.
      String id = VcExtensionUtil.filterExtensionSpecificContent(ext.getKey());
      String version = desired.getVersion();
      String url = desired.getUrl();
      // The id has already been filtered, so every SRM key maps to the shared prefix. Empty values
      // are rejected just like null ones.
      if (id == null || id.isEmpty() || version == null || version.isEmpty()
               || url == null || url.isEmpty()) {
         _logger.error("Invalid VC extension data, none of these attributes can be null:"
                         + "\n   Extension.key = " + id
                         + "\n   Extension.ClientInfo.version = " + version
                         + "\n   Extension.ClientInfo.url = " + url);
         return null;
      }

      VcPackageInfo pkgInfo = new VcPackageInfo();
      pkgInfo.setId(id);
      pkgInfo.setVersion(version);

      // Name and description are set only when a description exists.
      Description desc = desired.getDescription();
      if (desc != null) {
         pkgInfo.setName(desc.getLabel());
         pkgInfo.setDescription(desc.getSummary());
      }

      pkgInfo.setVendor(desired.getCompany());

      pkgInfo.url = url;
      pkgInfo.thumbprints = getExtensionServerThumbprints(ext);
      return pkgInfo;
   }


   private String[] getExtensionServerThumbprints(Extension ext) {
      // The set removes duplicate thumbprints across server infos, and null thumbprints are
      // skipped. With none found, the result is an empty array.
      Set<String> thumbprintList = new HashSet<String>();

      // Collect the unique thumbprints of all server infos.
      Extension.ServerInfo[] serverInfos = ext.server;
      if (serverInfos != null) {
         for (Extension.ServerInfo serverInfo : serverInfos) {
            String thumbprint = serverInfo.getServerThumbprint();
            if (thumbprint != null) {
               thumbprintList.add(thumbprint);
            }
         }
      }

      return thumbprintList.toArray(new String[0]);
   }


   /**
    * Adds Packages to the management under the plugin framework.
    *
    * Each package download is issued asynchronously in a threadpool
    * and they are waited on with a timeout at the end of this method.
    *
    * The order of events:
    * <uL>
    *  <li>We check if extension service has already such packages</li>
    *  <li>If yes we add it to the set result for the method</li>
    *  <li>If no we launch an asynchronous action to download and deploy it into extension service</li>
    *  <li>When all package deployments are issued they are synchronous waited on for a timeout</li>
    * <Ul>
    *
    */
   private Set<IdVersionPair> addPackages(Collection<VcPackageInfo> pkgInfos, String serviceGuid) {
      // Holds the packages already present plus those added by downloads that completed in time.
      Set<IdVersionPair> pkgRefs = new HashSet<IdVersionPair>(pkgInfos.size());

      //list of futures
      List<DownloadContext> pendingDownloadRefs = new ArrayList<DownloadContext>();

      for (final VcPackageInfo pkgInfo : pkgInfos) {
         IdVersionPair pkgRef = pkgInfo.getPackageRef();

         try {
            // The in-memory set is checked first, and the extension service is queried only on a
            // miss.
            boolean addPkg = _packageRefs.contains(pkgRef);
            if (!addPkg) {
               //check the extension service as well
               PluginPackageInfo plugInPkgInfo = _extensionService.getPluginPackageInfo(pkgRef);
               addPkg = plugInPkgInfo != null;
            }

            if (addPkg) {
               pkgRefs.add(pkgRef);
            } else {
               // add returns false when a download for this ref was already started, possibly by
               // another session. In that case nothing is waited on here, and the ref is not in
               // this call's result.
               if (_allPackageRefs.add(pkgRef)) {
                  Callable<Set<IdVersionPair>> job = new Callable<Set<IdVersionPair>>() {
                     @Override
                     public Set<IdVersionPair> call() throws Exception {
                        // download and expand the package
                        File pkgDir = downloadPackage(pkgInfo);
                        // A null directory yields an empty set, so nothing is deployed. The ref
                        // leaves _allPackageRefs, so a later addPackages retries it.
                        if (pkgDir == null) {
                           _allPackageRefs.remove(pkgInfo.getPackageRef());
                           return new HashSet();
                        }

                        pkgInfo.setDirectory(pkgDir);

                        // The refs actually added by the extension service become this job's
                        // result.
                        try {
                           return _extensionService.addPluginPackages(pkgInfo);
                        } catch (Exception ex) {
                           _allPackageRefs.remove(pkgInfo.getPackageRef());
                           throw ex;
                        }
                     }
                  };

                  @SuppressWarnings("unchecked")
                  Future<Set<IdVersionPair>> jobRef = VcServiceImpl.threadPool.submit(job);

                  DownloadContext context = new DownloadContext(pkgInfo, jobRef);
                  pendingDownloadRefs.add(context);
               }
            }
         } catch (Exception e) {
            _logger.error("Adding vc extension " + pkgRef + " failed", e);
         }
      }

      for (DownloadContext pendingContext : pendingDownloadRefs) {
         try {
            // Futures are waited on one after another, each for up to DEPLOYMENT_TIMEOUT_MINUTES.
            // The jobs run concurrently, so the waits overlap. A timed-out job is not cancelled
            // here.
            Set<IdVersionPair> downloadResult = BlockingUtil.get(pendingContext.future, DEPLOYMENT_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            pkgRefs.addAll(downloadResult);
         } catch (Exception e) {
            String errorMessage;
            if (e instanceof TimeoutException) {
               String pattern = "Timeout (%d mns) while downloading or deploying package %s from %s."
                    + " Check the URL and network if the download could not complete in time, check your initialization code if bundles are too slow to deploy.";

               errorMessage = String.format(
                       pattern,
                       DEPLOYMENT_TIMEOUT_MINUTES, pendingContext.packageInfo.getId(), pendingContext.packageInfo.url);
            } else {
               String pattern = "Error while downloading or deploying package %s from %s, check the URL and the root exception.";

               errorMessage = String.format(pattern,
                       pendingContext.packageInfo.getId(),
                       pendingContext.packageInfo.url);
            }
            _logger.error(errorMessage, e);
         }
      }

      //record the vCenter guid in the metadata of every package of this vCenter
      for (IdVersionPair pkgRef : pkgRefs) {
         // This also runs for packages that were already deployed, so a package published by
         // several VCs collects each of their guids.
         updatePackageMetadata(pkgRef, serviceGuid);
      }

      // record that the package was added
      _packageRefs.addAll(pkgRefs);
      return pkgRefs;
   }


   /**
    * Updates vc server guids associated with given package
    *
    * @param pkgRef
    * @param vcServerGuid
    */
   private void updatePackageMetadata(IdVersionPair pkgRef, String vcServerGuid) {
      PluginPackageInfo pkgInfo;
      try {
         // A failed or missing lookup only skips the metadata update.
         pkgInfo = _extensionService.getPluginPackageInfo(pkgRef);
      } catch (final Exception e) {
         _logger.error("ExtensionService.getPluginPackageInfo for "
               + pkgRef + " failed", e);
         return;
      }

      if (pkgInfo == null) {
         return;
      }

      Map<String, Object> metadata = pkgInfo.getMetadata();
      if (metadata == null) {
         // A null map is replaced by a new one, which is set on the package info.
         metadata = new HashMap<String, Object>();
         pkgInfo.setMetadata(metadata);
      }

      Set<String> serverGuids;
      // Guids are stored as a String[] and rebuilt through a set to drop duplicates. For example,
      // ["g1"] plus "g2" gives both guids, in set order. The array is replaced only when the guid
      // is new.
      String[] sa = (String[]) metadata.get(SERVER_GUIDS);
      if (sa != null) {
         serverGuids = new HashSet<String>(Arrays.asList(sa));
      } else {
         serverGuids = new HashSet<String>();
      }
      if (!serverGuids.contains(vcServerGuid)) {
         serverGuids.add(vcServerGuid);
         metadata.put(SERVER_GUIDS, serverGuids.toArray(new String[0]));
      }
   }

   /**
    * Download and expand the plugin package.
    *
    * @return the package directory if the package is available locally, null
    *         otherwise.
    */
   private File downloadPackage(VcPackageInfo pkgInfo) {
      // Null means the id and version do not name a directory inside the packages folder.
      File pkgFilePath = getPackageDir(pkgInfo.getPackageRef());
      if (pkgFilePath == null) {
         return null;
      }
      // An existing directory is reused without checking its contents. A failed expansion deletes
      // its directory below, so it is not reused.
      if (pkgFilePath.exists()) {
         // If already exists, no need to download again
         return pkgFilePath;
      }

      ZipFile pkgZipFile = null;
      File downloadedPkgFile = null;
      // Set once the download completes, so the catch block can tell download errors from
      // expansion errors.
      boolean isSuccess = false;

      try {
         //create a temp file where package data are written
         downloadedPkgFile = File.createTempFile("vmw-pckg", ".zip");
      } catch (IOException e) {
         String tmpDir = System.getProperty("java.io.tmpdir");
         _logger.error("Error creating temporay file " + tmpDir
               + "/vmw-pckg" + ".zip, while downloading " + pkgInfo.url, e);
         return null;
      }

      try {
         _logger.debug("start writePackageToFile : " + pkgInfo.getId());
         // And save it in a temp location
         writePackageToFile(pkgInfo, downloadedPkgFile);
         isSuccess = true;

         // got it, so expand it where is needed
         pkgFilePath.mkdirs();
         pkgZipFile = new ZipFile(downloadedPkgFile);
         ZipUtil.unzip(pkgZipFile, pkgFilePath);
      } catch (IOException e) {
         String errorMessage = "Package " + pkgInfo.getId() + " was not installed! ";
         String cleanupInstruction = " then logout/login to force another download.";
         if (!isSuccess) {
            errorMessage += "\nError downloading " + pkgInfo.url + ". Make sure that the URL is reachable" + cleanupInstruction;
         } else {
            errorMessage += "\nError expanding zip file found at " + pkgInfo.url + ". Make sure it is a valid zip file" + cleanupInstruction;
         }

         _logger.error(errorMessage, e);
         // Removes the partial directory so the exists() check above does not reuse it on the next
         // attempt.
         FileUtil.deleteDir(pkgFilePath);

         return null;
      } finally {
         // The temporary zip is closed and deleted on every path, whether the steps succeed or
         // fail.
         if (pkgZipFile != null) {
            try {
               pkgZipFile.close();
            } catch (IOException e) {
               String message = "Error closing temporary zip file " + ((downloadedPkgFile != null) ? downloadedPkgFile.getName(): "");
               _logger.error(message, e);
            }
         }

         if (downloadedPkgFile != null) {
            downloadedPkgFile.delete();
         }
      }

      _logger.info("Done expanding plugin package to "
            + pkgFilePath.getAbsolutePath());

      return pkgFilePath;
   }


   /**
    * Write a package to a file, taking considerations of the proxy.
    *
    * @param pkgInfo
    *           the package information.
    * @param out
    *           the file to which the package is written.
    * @throws IOException
    *            if the download fails.
    */
   private void writePackageToFile(VcPackageInfo pkgInfo, File out) throws IOException {
      String[] thumbprintList = pkgInfo.thumbprints;

      // A malformed url throws MalformedURLException, which is an IOException, so downloadPackage
      // reports it as a download error.
      URL url = new URL(pkgInfo.url);
      String scheme = url.getProtocol();

      // When proxy credentials are configured, this call also installs the JVM-wide default
      // Authenticator.
      Proxy proxy = VcExtensionUtil.getHttpProxy(_configurationService);

      String downloadMessage = "Downloading plugin package from " + url;
      if (proxy == null) {
         downloadMessage += " (no proxy defined)";
      } else {
         downloadMessage += ", using proxy " + proxy.address().toString();
      }
      _logger.info(downloadMessage);

      // Only https URLs with at least one thumbprint use the thumbprint-checking client. Any other
      // URL needs allowHttp=true, including https without thumbprints and the file: URLs of local
      // packages.
      InputStream is;
      // https URLs with known server thumbprints use the thumbprint-verifying client.
      if ("https".equals(scheme) && thumbprintList != null && thumbprintList.length != 0) {
         is = SslUtil.getHttpClient(thumbprintList).executeMethodResponseAsStream(pkgInfo.url, null, null, proxy);
      } else if (VcExtensionUtil.isHttpDownloadAllowed(_configurationService)) {
         // If there is a proxy, use it, otherwise use normal URL.openStream.
         if (proxy != null) {
            URLConnection urlConnect = url.openConnection(proxy);
            is = urlConnect.getInputStream();
         } else {
            is = url.openStream();
         }
      } else {
         _logger.error("The plugin package download was blocked because the URL is" +
                       "not secure.  To allow http URLs add allowHttp=true to webclient.properties");
         // Returns without writing anything, so the temporary file stays empty.
         return;
      }

      try {
         FileUtil.writeFile(is, out);
      } finally {
         // The stream is closed even when writing fails.
         is.close();
      }

      _logger.info("Done downloading plugin package from " + url);
   }

   /**
    * Return the local path to the package.
    *
    * @param pkgRef
    *           the bundle reference.
    * @return the local file path, or null if the id and version do not
    *         name a path inside the packages directory.
    */
   private File getPackageDir(IdVersionPair pkgRef) {
      // Currently, the package id and version are encoded in the file path.
      String fileName = pkgRef.getId() + "-" + pkgRef.getVersion();

      // For example, id "a" with version "1.0" gives
      // CLIENT_APP_DATA_FOLDER/vc-packages/<_extensionType>/a-1.0.
      File baseDir = new File(MixedUtil.CLIENT_APP_DATA_FOLDER);
      final File vcPkgDir = new File(new File(baseDir, "vc-packages"), _extensionType);
      File pkgDir = new File(vcPkgDir, fileName);
      try {
         Path basePath = vcPkgDir.toPath().toAbsolutePath().normalize();
         Path pkgPath = pkgDir.toPath().toAbsolutePath().normalize();
         // A name whose normalized path equals the base directory, or climbs out of it through
         // ".." or separators, is rejected.
         if (pkgPath.equals(basePath) || !pkgPath.startsWith(basePath)) {
            _logger.error("Invalid package id or version for local path: " + pkgRef);
            return null;
         }
      } catch (InvalidPathException e) {
         _logger.error("Invalid package id or version for local path: " + pkgRef, e);
         return null;
      }
      return pkgDir;
   }


   /**
    * Forgets an undeployed package and removes its local directory.
    *
    * @param pkgRef the undeployed package
    */
   private synchronized void packageUndeployed(IdVersionPair pkgRef) {
      // Removing the ref from _allPackageRefs lets a later session start a new download for it.
      _packageRefs.remove(pkgRef);
      _allPackageRefs.remove(pkgRef);

      File pkgDir = getPackageDir(pkgRef);
      if (pkgDir != null && pkgDir.exists()) {
         _logger.info("Delete vc package directory '" + pkgDir
               + "' because the package is undeployed.");
         FileUtil.deleteDir(pkgDir);
      }
   }


   /**
    * Reads the VC package of a guid from the local path given by the
    * localVcPackagesPath system property. The first zip file found in the
    * guid's directory is used; its name has the form id-version.zip.
    *
    * Example:
    * localVcPackagesPath/abcXYZ/ot.vsphere.era.ui.ear-9.9.9.zip
    *
    * @param guid used to identify the associated VC from which the plugin
    *    is discovered
    * @return the package list, or null if no local package is defined
    */
   private List<VcPackageInfo> getLocalVcPackages(String guid) {
      // With the property unset, the extension managers are queried as usual.
      String pkgPath = System.getProperty("localVcPackagesPath");
      if (pkgPath == null) {
         return null;
      }

      File serverDir = new File(pkgPath, guid);
      if (!serverDir.exists()) {
         return null;
      }

      // An example of file is ot.vsphere.era.ui.ear-9.9.9.zip
      File packageFile = null;
      // The order of listFiles is not defined, so when several zips are present, any one of them
      // may be picked.
      for (File file : serverDir.listFiles()) {
         if (file.getName().endsWith(".zip")) {
            packageFile = file;
            break;
         }
      }

      if (packageFile == null) {
         _logger.info("Package zip file not found in " + serverDir);
         return null;
      }

      List<VcPackageInfo> pkgInfos = new ArrayList<VcPackageInfo>();

      String pkgFileName = packageFile.getName();
      // For example, "ot.vsphere.era.ui.ear-9.9.9.zip" gives id "ot.vsphere.era.ui.ear" and
      // version "9.9.9".
      pkgFileName = pkgFileName.substring(0, pkgFileName.indexOf(".zip"));
      String[] strs = pkgFileName.split("-");
      // Any extra '-' produces more than two parts. The empty list returned then also skips the
      // extension manager query for this VC.
      if (strs.length != 2) {
         _logger.error("Invalid package zip file name.");
         return pkgInfos;
      }
      String pkgId = strs[0];
      String version = strs[1];

      VcPackageInfo pkgInfo = new VcPackageInfo();
      pkgInfo.setId(pkgId);
      pkgInfo.setVersion(version);
      // A file: URL with no thumbprints, so writePackageToFile downloads it only when allowHttp is
      // true.
      pkgInfo.url = packageFile.toURI().toString();
      pkgInfos.add(pkgInfo);

      return pkgInfos;
   }


   /**
    * Express the url and thumbprints that can be retrieved from an Extension object.
    */
   private static class VcPackageInfo extends PluginPackageInfo {
      /**
       * Set only for packages found here, and used only to download them.
       */
      public String url;
      public String[] thumbprints;
   }


   /**
    * One context per asynchronous package download.
    */
   private static class DownloadContext {
      /**
       * Keeps the package info so a failed or timed-out wait can name the package and its URL.
       */
      public final VcPackageInfo packageInfo;
      public final Future<Set<IdVersionPair>> future;

      public DownloadContext(VcPackageInfo packageInfo, Future<Set<IdVersionPair>> future) {
         this.packageInfo = packageInfo;
         this.future = future;
      }
   }
}
