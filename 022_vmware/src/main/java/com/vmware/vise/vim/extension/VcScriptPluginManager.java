/*
 * Adds vCenter-registered script plugins to the extension service when a user session starts, and
 * scopes them per session. For each vCenter in the session's startup linked groups, sessionStarted
 * reads the extension list and keeps extensions that have a server entry of the configured type
 * and are not ignored. It then downloads and transforms each package's XML into a per-package
 * directory, registers the package, and stores the session's package refs as a session attribute.
 * filterPackages reads that attribute to hide packages this manager deployed for other vCenters.
 * The _packageRefs set is shared by all sessions and is kept in step by addPackages and, on
 * undeploy events, by packageUndeployed.
 */
package com.vmware.vise.vim.extension;

import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.Extension.ServerInfo;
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
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.io.StreamUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.SslUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.scriptPlugin.ScriptPluginService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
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
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;

import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Updates script plugins that are associated with the vCenter servers
 * in the user session.
 */
public class VcScriptPluginManager implements UserSessionListener,
                                              ExtensionFilter,
                                              ExtensionListener {
   private static final Log _logger = LogFactory.getLog(VcScriptPluginManager.class);

   /**
    * The name of the metadata field containing the vCenter server GUIDs
    * for which this package has been processed.
    */
   private static final String SERVER_GUIDS = "vcServerGuids";

   /**
    * Names of session attributes shared between the UserSession listener and
    * the Extension Filter
    */
   private static final String SESSION_PACKAGES_REFS =
      "vcScriptPluginPackagesRefs";

   /**
    * Receives the downloaded packages and is asked whether a package is already deployed; its
    * per-package metadata holds the vCenter GUID list.
    */
   private ExtensionService _extensionService;
   /**
    * Must equal an extension ServerInfo type for that extension to be picked, and is also the last
    * segment of the package type directory.
    */
   private String _extensionType;

   /**
    * May be null; every read checks for null first and then falls back to the defaults.
    */
   private ConfigurationService _configurationService;
   /**
    * Set by prepareFilesAndFolders and read by the transformer in the same downloadPackage call.
    * Because it is instance state, concurrent downloads would overwrite it, and only the
    * synchronized addPackages calls downloadPackage.
    */
   private File pluginFile;
   private File pluginPackage;

   /**
    *The value of this property is expected to be a list of script plugins
    *seperated by a ','.
    *Script plugins listed here will not be downloaded from vCenter and not
    *be part of the Web Client UI.
    */
   private static final String IGNORE_LIST = "scriptPlugin.ignoreList";
   /**
    * Plugins stay off when this property is absent; any value except "false" (ignoring case) turns
    * them on.
    */
   private static final String SCRIPT_PLUGINS_ENABLED =
      "scriptPlugin.enabled";
   /**
    * List of script plugins ignored by default.
    */
   private static final String IGNORED_BY_DEFAULT =
      "cim-ui,health-ui,com.vmware.rbd,com.vmware.netdump,com.vmware.syslog,";
   /**
    * Together these give the layout <packageDir>/plugins/plugin.xml and
    * <packageDir>/plugin-package.xml.
    */
   private static final String PLUGIN = "plugin.xml";
   private static final String PLUGINS = "plugins";
   private static final String PLUGIN_PACKAGE = "plugin-package.xml";

   /**
    * Passed through to the XML transformer for each downloaded package.
    */
   private ScriptPluginService _scriptPluginService;

   /*
    * Keeps track of deployed packages. It is used for faster filtering of
    * packages in filterPackages method.
    */
   private Set<IdVersionPair> _packageRefs =
         Collections.synchronizedSet(new HashSet<IdVersionPair>());

   /**
    * Creates a new <code>VcScriptPluginManager</code>.
    */
   public VcScriptPluginManager(ExtensionService extensionService,
                                String extensionType,
                                ConfigurationService configurationService,
                                ScriptPluginService scriptPluginService) {
      _extensionService = extensionService;
      _extensionType = extensionType;
      _configurationService = configurationService;
      _scriptPluginService = scriptPluginService;
   }
   /**
    * {@inheritDoc}
    */
   @SuppressWarnings("unchecked")
   public void sessionStarted(HttpSessionEvent event, Locale locale)
   throws Exception {
      // Both debug messages use the hashed session id, so the raw id never reaches the log.
      if (_logger.isDebugEnabled()) {
         String shortId = SessionUtil.getHashedSessionId(event.getSession());
         _logger.debug("VC Script Plugin session init start " + shortId);
      }

      // Collects every package ref usable by this session, across all vCenters, including packages
      // that earlier sessions already deployed.
      Set<IdVersionPair> packageRefs = new HashSet<IdVersionPair>();
      LinkedVcGroupRegistry linkedVcRegistry =
         VimSessionUtil.getLinkedVcGroupRegistry(event.getSession());

      // The default is "false", so a missing property or configuration service leaves script
      // plugins disabled.
      String pluginsEnabled = "false";
      if (_configurationService != null)
         if (_configurationService.getProperty(SCRIPT_PLUGINS_ENABLED) != null)
            pluginsEnabled =
               _configurationService.getProperty(SCRIPT_PLUGINS_ENABLED);

      // The host client has no vCenter extensions to process, so it is skipped along with the
      // disabled case and no session attribute is set.
      if (!linkedVcRegistry.isHostClient()
            && !pluginsEnabled.equalsIgnoreCase("false")) {

         Collection<LinkedVcGroup> linkedVcGroups =
            linkedVcRegistry.getUtils()
            .getStartupLinkedVcGroups();

         for (LinkedVcGroup linkedVcGroup : linkedVcGroups) {
            for (VcService vcService : linkedVcGroup.getVcServices()) {
               String vcGuid = vcService.getServiceGuid();

               ManagedObjectReference extensionMgrMoRef =
                  vcService.getServiceInstanceContent().extensionManager;

               ExtensionManager extensionManager = null;
               // A failed ExtensionManager lookup skips only this vCenter; the remaining services
               // and groups are still processed.
               try {
                  extensionManager =
                     (ExtensionManager)linkedVcGroup.
                     getManagedObject(extensionMgrMoRef);
               } catch (Exception e) {
                  _logger.error("Couldn't retrieve ExtensionManager: ", e);
                  continue;
               }
               List<VcPackageInfo> vcPackages =
                  getVcPackages(extensionManager, vcService);
               // addPackages returns refs that are deployed for this vCenter, whether newly added
               // or found already processed, so a shared package lands in this session's set.
               packageRefs.addAll(addPackages(vcPackages, vcGuid));
            }
         }

         // now we have all packages that have to be used by this session;
         // filterPackages uses this info to filter out packages not
         // relevant for the current session.
         // The attribute is set only when not empty.
         if (!packageRefs.isEmpty()) {
            SessionUtil.setData(SESSION_PACKAGES_REFS, packageRefs,
                                event.getSession());
         }
         if (_logger.isDebugEnabled()) {
            String shortId = SessionUtil.getHashedSessionId(event.getSession());
            _logger.debug("VC Script Plugin session init complete " + shortId);
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   public void sessionEnded(HttpSessionEvent event) throws Exception {
      // do nothing
   }

   /**
    * {@inheritDoc}
    */
   public void filterPackages(Set<IdVersionPair> packageRefs) {
      // A null result means the session set no attribute, either because plugins were off or
      // because no package was found.
      Set<IdVersionPair> vcPackageRefs = (Set<IdVersionPair>)
         SessionUtil.getData(SESSION_PACKAGES_REFS);

      Iterator<IdVersionPair> it = packageRefs.iterator();
      while (it.hasNext()) {
         IdVersionPair ref = it.next();
         // A package is removed only if this manager deployed it and the session does not list it.
         // For example, if refs A and B were deployed for other vCenters and the session holds
         // only A, then B is dropped. Packages from other sources are never touched.
         if (_packageRefs.contains(ref) &&
               (   vcPackageRefs == null
                || !vcPackageRefs.contains(ref))) {
            it.remove();
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   public void handleEvent(PluginPackageEvent event) throws Exception {
      // Only undeploy events matter here; every other event type returns at once.
      String type = event.getType();
      if (!(type.equals("pluginPackageUndeployed"))) {
         return;
      }

      PluginPackageInfo[] pluginPackageInfos
         = event.getPluginPackageInfos();

      for (PluginPackageInfo packageInfo : pluginPackageInfos) {
         packageUndeployed(packageInfo.getPackageRef());
      }
   }

   /**
    * Gets the script plugin packages registered as extensions of a vCenter
    * server.
    *
    * @param extensionManager
    *                       VC extension manager
    * @param vcService      The vCenter service
    * @return
    *                       List of packages specified by the extensions of
    *                       the vCenter service.
    */

   private List<VcPackageInfo> getVcPackages(ExtensionManager extensionManager,
                                             VcService vcService) {
      // The result holds one entry per extension with a usable script plugin server entry; others
      // yield null and are left out.
      List<VcPackageInfo> vcPackages = new ArrayList<VcPackageInfo>();
      Extension[] extensions = extensionManager.getExtensionList();
      // Note: extensions could be null
      if (extensions == null) {
         return vcPackages;
      }

      for (Extension extension : extensions) {
         VcPackageInfo vcPackage = null;
         try {
            vcPackage = getVcPackageInfo(extension, vcService);
         } catch(Exception e) {
            // Failures in one extension are printed and skipped, so a malformed extension does not
            // block the rest.
            e.printStackTrace();
         }
         if (vcPackage != null) {
            vcPackages.add(vcPackage);
         }
      }

      return vcPackages;
   }

   private String getThumbprint(ServerInfo serverInfo, VcService vcService) {
      // The extension's own thumbprint wins; the vCenter service thumbprint is used only when the
      // extension gives none.
      return (serverInfo.getServerThumbprint() == null) ?
         vcService.getThumbprint() :
         serverInfo.getServerThumbprint();
   }

   private VcPackageInfo getVcPackageInfo(Extension extension,
                                          VcService vcService)
   throws Exception {
      // The ignore check depends only on the extension key, so for an ignored extension no
      // candidate matches and null is returned. Otherwise the first server entry of the configured
      // type is used.
      ServerInfo[] serverInfos = extension.server;
      if (serverInfos == null) {
         return null;
      }

      // find plugin
      ServerInfo serverInfo = null;
      for (ServerInfo candidate : serverInfos) {
         if (_extensionType.equals(candidate.type) &&
             !isOnIgnoreList(extension.getKey())) {
            serverInfo = candidate;
            break;
         }
      }
      if (serverInfo == null) {
         return null;
      }

      String id = extension.getKey();
      String version = extension.getVersion();
      String url = serverInfo.getUrl();

      // Id and version form the package ref and directory name, and the url is needed for the
      // download, so missing any of them rejects the extension.
      if (StringUtil.isNullOrEmpty(id) ||
          StringUtil.isNullOrEmpty(version) ||
          StringUtil.isNullOrEmpty(url)) {
         _logger.error("Missing key, version or url in vCenter script " +
                        "plugin extension: Extension.id = " + id + ", " +
                        "Extension.ClientInfo.version = " + version + ", " +
                        "Extension.ClientInfo.url = " + url);
         return null;
      }

      VcPackageInfo vcPackageInfo = new VcPackageInfo();
      vcPackageInfo.setId(id);
      vcPackageInfo.setVersion(version);

      // Name and description stay unset when the server entry has no description.
      Description description = serverInfo.getDescription();
      if (description != null) {
         vcPackageInfo.setName(description.getLabel());
         vcPackageInfo.setDescription(description.getSummary());
      }

      vcPackageInfo.setVendor(serverInfo.getCompany());

      // These extra fields are read later by downloadPackage to build the URL, choose the
      // thumbprint and fetch the content.
      vcPackageInfo.url = url;
      vcPackageInfo.vcService = vcService;
      vcPackageInfo.serverInfo = serverInfo;

      return vcPackageInfo;
   }

   private void prepareFilesAndFolders(String directory) {
      // Only the pointers are computed here. mkdirs creates both the package directory and its
      // plugins subfolder, but the files themselves are written later by the transformer.
      File plugins = new File(directory, PLUGINS);
      pluginFile = new File(plugins, PLUGIN);
      pluginPackage = new File(directory, PLUGIN_PACKAGE);

      plugins.mkdirs();
   }

   private boolean isOnIgnoreList(String pluginId) {
      // The default list ends with a comma, so appending the configured list keeps its first entry
      // separate. For example, "...,com.vmware.syslog," + "a, b" splits into entries that include
      // "a" and " b", which match after trimming. Entries must match the id exactly.
      String ignores = IGNORED_BY_DEFAULT;
      if (_configurationService != null)
         if (_configurationService.getProperty(IGNORE_LIST) != null)
            ignores += _configurationService.getProperty(IGNORE_LIST);

      String[] plugins = ignores.split(",");
      for (int i = 0; i < plugins.length; i++) {
         if (pluginId.equals(plugins[i].trim())) {
            return true;
         }
      }
      return false;
   }

   /**
    * Adds the specified packages to the extension service.
    * @param vcPackages vSphere client extensions registered by a vCenter server
    * @param vcServerGuid vCenter server GUID
    *
    * @return {@link Set} of the packages that have been added to the extension
    * service.
    */
   private synchronized Set<IdVersionPair>
                        addPackages(Collection<VcPackageInfo> vcPackages,
                                    String vcServerGuid) {

      // Synchronized, so the contains-then-add checks against _packageRefs and the shared
      // pluginFile and pluginPackage fields are not interleaved between sessions.
      Set<IdVersionPair> pluginPackageAdded =
         new HashSet<IdVersionPair>(vcPackages.size());

      for (VcPackageInfo vcPackage : vcPackages) {
         IdVersionPair packageRef = vcPackage.getPackageRef();
         try {
            // check whether package has been added and instantiated before
            boolean isInitialized = _packageRefs.contains(packageRef);
            if (!isInitialized) {
               // it's possible that another session has already added this
               // package to the extension service
               PluginPackageInfo packageInfo =
                  _extensionService.getPluginPackageInfo(packageRef);
               isInitialized = (packageInfo != null);
            }

            // A package is skipped only if it is deployed and already tagged with this vCenter's
            // GUID. A package deployed for a different vCenter is downloaded again so that its
            // GUID gets recorded.
            if (isInitialized &&
                packageHasBeenProcessedBefore(packageRef, vcServerGuid)) {
               // Package has already been initialized
               pluginPackageAdded.add(packageRef);
               continue;
            }

            // A null result means the download was refused or failed; the package is skipped
            // without registering it.
            File directory = downloadPackage(vcPackage);
            if (directory == null) {
               continue;
            }

            vcPackage.setDirectory(directory);
            // Only refs that the extension service reports as added count, so a rejected package
            // stays out of the result and the shared set.
            pluginPackageAdded.addAll(_extensionService
               .addPluginPackages(new PluginPackageInfo[]{vcPackage}));

         } catch (Exception ex) {
            // A failure is logged per package, and the loop goes on with the next one.
            _logger.error("Adding vc extension " + packageRef + " failed", ex);
         }
      }

      // Tagging happens after the loop, for every returned ref including those found already
      // processed; this is the tag that packageHasBeenProcessedBefore reads on later sessions.
      for (IdVersionPair packageRef : pluginPackageAdded) {
         updatePackageMetadata(packageRef, vcServerGuid);
      }

      _packageRefs.addAll(pluginPackageAdded);
      return pluginPackageAdded;
   }

   /**
    * Records the GUID in the package metadata as a String[] under vcServerGuids, treated as a set.
    * For example, ["g1"] plus "g2" gives both, and adding "g1" again returns without change.
    */
   private void updatePackageMetadata(IdVersionPair packageRef,
                                      String vcServerGuid) {
      PluginPackageInfo packageInfo = null;
      try {
         packageInfo = _extensionService.getPluginPackageInfo(packageRef);
      } catch (Exception ex) {
         _logger.error("ExtensionService.getPluginPackageInfo for " + packageRef
                       + " failed", ex);
         return;
      }
      if (packageInfo == null) {
         return;
      }

      Map<String, Object> metadata = packageInfo.getMetadata();
      if (metadata == null) {
         metadata = new HashMap<String, Object>();
         // A new map is attached to the package info so that the later put is stored with the
         // package and not lost in a local map.
         packageInfo.setMetadata(metadata);
      }

      Collection<String> vcGuids;
      String[] vcGuidsArray = (String[]) metadata.get(SERVER_GUIDS);
      // fill list with vcGuid if it doesn't contain it yet
      if (vcGuidsArray != null) {
         vcGuids = new HashSet<String>(Arrays.asList(vcGuidsArray));
         if (vcGuids.contains(vcServerGuid)) {
            return;
         }
      } else {
         vcGuids = new HashSet<String>();
      }

      vcGuids.add(vcServerGuid);

      // set result
      vcGuidsArray = vcGuids.toArray(new String[0]);
      metadata.put(SERVER_GUIDS, vcGuidsArray);
   }

   /**
    * Returns true only if the package is known to the extension service and its GUID array
    * contains this vCenter's GUID. A lookup failure, missing metadata or a missing array all count
    * as not processed.
    */
   private boolean packageHasBeenProcessedBefore(IdVersionPair packageRef, String vcServerGuid) {
      PluginPackageInfo packageInfo = null;
      try {
         packageInfo = _extensionService.getPluginPackageInfo(packageRef);
      } catch (Exception ex) {
         _logger.error("ExtensionService.getPluginPackageInfo for " + packageRef
                       + " failed", ex);
         return false;
      }
      if (packageInfo == null) {
         return false;
      }

      Map<String, Object> metadata = packageInfo.getMetadata();
      if (metadata == null) {
         metadata = new HashMap<String, Object>();
         packageInfo.setMetadata(metadata);
      }

      String[] vcGuidsArray = (String[]) metadata.get(SERVER_GUIDS);
      if (vcGuidsArray != null) {
         Collection<String> vcGuids =
            new HashSet<String>(Arrays.asList(vcGuidsArray));
         if (vcGuids.contains(vcServerGuid)) {
            return true;
         } else {
            return false;
         }
      }

      return false;
   }

   /**
    * Returns the package directory, or null if the URL is refused, the download fails or the path
    * check fails. A non-null directory does not prove the XML transform succeeded.
    */
   private File downloadPackage(VcPackageInfo packageInfo) {
      ScriptPluginXmlTransformer transformer = new ScriptPluginXmlTransformer();
      String baseUrl = packageInfo.serverInfo.url;
      VcService vcService = packageInfo.vcService;

      ScriptPluginUtil util = new ScriptPluginUtil();
      String url = util.generateUrl(baseUrl, vcService);
      Proxy proxy = VcExtensionUtil.getHttpProxy(_configurationService);

      // Plain http is accepted only when the configuration allows it; https is always attempted.
      if (url.startsWith("https://") ||
          VcExtensionUtil.isHttpDownloadAllowed(_configurationService)) {

         String thumbprint = getThumbprint(packageInfo.serverInfo, vcService);
         packageInfo.thumbprint = thumbprint;
         // The client is built from the chosen thumbprint, which is also kept on the package info.
         HttpClient httpClient = SslUtil.getHttpClient(thumbprint);

         InputStream inStream = null;
         try {
             inStream = httpClient.executeMethodResponseAsStream(url,
                                                                 null,
                                                                 null,
                                                                 proxy);
         } catch(IOException ex) {
             _logger.error("Cannot download script plugin configuration at " +
                           "URL " + url, ex);
             return null;
         }

         File file = getPackageDir(packageInfo.getPackageRef());
         // Id and version come from vCenter and form the directory name, so the canonical path is
         // checked to keep the package under the type directory before anything is deleted or
         // written there.
         if (!isInPackageTypeDir(file)) {
            _logger.error("Invalid package directory '" + file +
                          "' for script plugin at URL " + url);
            StreamUtil.close(inStream);
            return null;
         }
         // an existing directory of a package already processed for this
         // vCenter server is reused as it is

         if (inStream == null ||
             file.exists() &&
               packageHasBeenProcessedBefore(packageInfo.getPackageRef(),
                                             packageInfo.vcService.getServiceGuid())) {
            // nothing to do
            StreamUtil.close(inStream);
            return file;
         }

         // re-initialize if directory exists;
         if (file.exists()) {
            // get rid of old content in extensions folder before populating
            // with new content
            FileUtil.deleteDir(file);
         }
         prepareFilesAndFolders(file.toString());

         String input = "";
         try {
             // The \A delimiter makes the whole stream a single token. An empty stream throws
             // NoSuchElementException, which leaves input as the empty string.
             input = new Scanner(inStream, "UTF-8").useDelimiter("\\A").next();
         } catch (NoSuchElementException e) {
             e.printStackTrace();
         } finally {
             StreamUtil.close(inStream);
         }
         Document doc = XMLUtil.parseXml(input);
         try {
           // The transformer writes plugin.xml and plugin-package.xml to the paths set by
           // prepareFilesAndFolders just above. Its errors are logged, and the directory is still
           // returned.
           transformer.processXml(doc, vcService, pluginFile, pluginPackage,
                                  _scriptPluginService, url);
         } catch(Exception e) {
            _logger.error(
            "An exception occured in the xml transformer for script plugin: " + url,
             e);
         }

         return file;
      }
      else {
         // Script plugins cannot be downloaded over http unless the allowHttp
         // flag is set.
         _logger.info("Cannot process script plugin URL " + url +
                      " because it is not secure.\n" +
                      "To support http URLs you need to add the flag allowHttp=true " +
                      "to webclient.properties.");
         // The http refusal is logged at info level, and null makes addPackages skip the package.
         return null;
      }
   }

   private File getPackageDir(IdVersionPair packageRef) {
      // For example, id "sample.plugin" with version "1.0" maps to <app
      // data>/script-plugin-packages/<type>/sample.plugin-1.0.
      String packageFolderName = packageRef.getId()
                               + "-"
                               +  packageRef.getVersion();
      File scriptPluginTypePackageFolder = getPackageTypeDir();
      return new File(scriptPluginTypePackageFolder, packageFolderName);
   }

   private File getPackageTypeDir() {
      File extensionPackagesFolder =
         new File(MixedUtil.CLIENT_APP_DATA_FOLDER);
      File scriptPluginpackageFolder = new File(extensionPackagesFolder,
            "script-plugin-packages");
      return new File(scriptPluginpackageFolder, _extensionType);
   }

   /**
    * The separator is appended so that the type directory itself, or a sibling whose name merely
    * starts with it, is rejected. Any failure to resolve a canonical path also counts as outside.
    */
   private boolean isInPackageTypeDir(File file) {
      try {
         String basePath = getPackageTypeDir().getCanonicalPath();
         String filePath = file.getCanonicalPath();
         return filePath.startsWith(basePath + File.separator);
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Dropping the ref makes the next session redo the deployment checks. The directory is deleted
    * only when it resolves inside the type directory.
    */
   private synchronized void packageUndeployed(IdVersionPair packageRef) {
      _packageRefs.remove(packageRef);

      File file = getPackageDir(packageRef);
      if (file.exists() && isInPackageTypeDir(file)) {
         _logger.info("Delete vc package directory '" + file +
               "' because the package is undeployed.");
         FileUtil.deleteDir(file);
      }
   }

   /**
    * Extends {@link PluginPackageInfo} to have information about hosting
    * vCenter server.
    */
   private static class VcPackageInfo extends PluginPackageInfo {
      /**
       * These fields are set by getVcPackageInfo and read by downloadPackage, except thumbprint,
       * which downloadPackage itself sets.
       */
      public String url;
      public String thumbprint;
      public VcService vcService;
      public ServerInfo serverInfo;
   }

}
