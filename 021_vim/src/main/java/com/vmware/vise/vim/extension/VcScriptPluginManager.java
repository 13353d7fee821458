/*
 * When a user session starts and script plugins are enabled, these methods go through each startup
 * linked vCenter group and read every vCenter's extension list. They keep extensions that have a
 * server entry of the configured type and are not ignored, download each one's plugin XML, turn it
 * into a package directory and register it with the extension service. Registered package refs are
 * kept in one synchronized set shared by all sessions, and also in the session that added them, so
 * that filterPackages can hide them from other sessions. Package metadata records which vCenter
 * GUIDs have already been processed, so those packages are not downloaded again. Undeploy events
 * drop the ref and delete the directory.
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
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.common.Environment;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.io.StreamUtil;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.extension.util.VcExtensionUtil;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class VcScriptPluginManager implements
      UserSessionListener, ExtensionFilter, ExtensionListener {

   private static final Log _logger =
         LogFactory.getLog(VcScriptPluginManager.class);

   /**
    * Metadata key under which each registered package stores a String[] of the GUIDs of the
    * vCenters that have processed it.
    */
   private static final String SERVER_GUIDS = "vcServerGuids";
   /**
    * Session attribute that holds the set of package refs registered during this session's start.
    * filterPackages reads it to decide access.
    */
   private static final String SESSION_PACKAGES_REFS =
         "vcScriptPluginPackagesRefs";

   private ExtensionService _extensionService;
   private String _extensionType;
   private ConfigurationService _configurationService;

   /**
    * Set by prepareFilesAndFolders just before each transform and read by the transformer. They
    * are only written from downloadPackage, which runs under the lock of the synchronized
    * addPackages.
    */
   protected File pluginFile;
   protected File pluginPackage;

   /**
    * Optional comma-separated extension keys that are appended to IGNORED_BY_DEFAULT.
    */
   private final static String IGNORE_LIST = "scriptPlugin.ignoreList";
   /**
    * When this property is absent, or there is no configuration service, sessionStarted returns at
    * once. Only the value "false", in any case, disables plugins when the property is set.
    */
   private final static String SCRIPT_PLUGINS_ENABLED = "scriptPlugin.enabled";

   /**
    * The trailing comma lets the configured list be appended as is: "a,b," plus "x,y" gives
    * "a,b,x,y".
    */
   private static final String IGNORED_BY_DEFAULT =
         "cim-ui,health-ui,com.vmware.rbd,com.vmware.netdump,com.vmware.syslog,";

   private static final String PLUGIN = "plugin.xml";
   private static final String PLUGINS = "plugins";
   private static final String PLUGIN_PACKAGE = "plugin-package.xml";

   protected ScriptPluginService _scriptPluginService;

   private final KeystoreService _ksService;
   private final SSLConfigurationProvider _sslConfigurationProvider;

   /**
    * Refs of every package that addPackages returned, whether newly added or found already
    * registered. filterPackages uses this set to tell vCenter script packages apart from others.
    * It is synchronized because it is shared by all sessions.
    */
   private Set<IdVersionPair> _packageRefs =
         Collections.synchronizedSet(new HashSet<IdVersionPair>());

   /**
    * This constructor skips argument validation and passes a null SSL provider, so downloadPackage
    * builds its SSLBuilder without one.
    */
   public VcScriptPluginManager(ExtensionService extensionService,
                                String extensionType,
                                ConfigurationService configurationService,
                                ScriptPluginService scriptPluginService,
                                KeystoreService ksService) {
      this(false, extensionService, extensionType, configurationService, scriptPluginService,
           ksService, null);
   }

   /**
    * Validating constructor: every argument except configurationService must be non-null. A null
    * configuration service leaves script plugins disabled and applies only the default ignore
    * list.
    */
   public VcScriptPluginManager(@Nonnull ExtensionService extensionService,
                                @Nonnull String extensionType,
                                @Nullable ConfigurationService configurationService,
                                @Nonnull ScriptPluginService scriptPluginService,
                                @Nonnull KeystoreService ksService,
                                @Nonnull SSLConfigurationProvider sslConfigurationProvider) {
      this(true, ValidationUtil.notNull(
                                        extensionService, "service is null"),
            ValidationUtil.notNull(extensionType, "extensionType is null"),
            configurationService,
            ValidationUtil.notNull(
                                   scriptPluginService,
                                   "scriptPluginService is null"),
            ValidationUtil.notNull(ksService, "ksService is null"),
            ValidationUtil.notNull(
                                   sslConfigurationProvider,
                                   "sslConfigurationProvider is null"));
   }

   private VcScriptPluginManager(boolean validate,
                                 ExtensionService extensionService,
                                 String extensionType,
                                 ConfigurationService configurationService,
                                 ScriptPluginService scriptPluginService,
                                 KeystoreService ksService,
                                 SSLConfigurationProvider sslConfigurationProvider) {
      _extensionService = extensionService;
      _extensionType = extensionType;
      _configurationService = configurationService;
      _scriptPluginService = scriptPluginService;
      _ksService = ksService;
      _sslConfigurationProvider = sslConfigurationProvider;
   }

   @Override
   public void sessionStarted(HttpSessionEvent event, Locale locale)
         throws Exception {

      if (_logger.isDebugEnabled()) {
         String id = SessionUtil.getHashedSessionId(event.getSession());
         _logger.debug("VC Script Plugin session init start " + id);
      }

      Set<IdVersionPair> result = new HashSet<IdVersionPair>();

      LinkedVcGroupRegistry registry =
            VimSessionUtil.getLinkedVcGroupRegistry(event.getSession());

      String scriptPluginsEnabledProp = "false";
      if (_configurationService != null
            && _configurationService.getProperty(SCRIPT_PLUGINS_ENABLED) != null) {
         scriptPluginsEnabledProp =
               _configurationService.getProperty(SCRIPT_PLUGINS_ENABLED);
      }

      if (scriptPluginsEnabledProp.equalsIgnoreCase("false")) {
         return;
      }

      // Each vCenter is handled on its own: if its ExtensionManager cannot be fetched, only that
      // vCenter is skipped and the others still load.
      for (LinkedVcGroup group : registry.getUtils()
            .getStartupLinkedVcGroups()) {
         for (VcService vcService : group.getVcServices()) {
            String vcServerGuid = vcService.getServiceGuid();

            ManagedObjectReference ref =
                  vcService.getServiceInstanceContent().extensionManager;

            ExtensionManager em;
            try {
               em = (ExtensionManager) group.getManagedObject(ref);

            } catch (Exception e) {
               _logger.error("Couldn't retrieve ExtensionManager: ", e);
               continue;
            }

            List<VcPackageInfo> allVcPackages = getVcPackages(em, vcService);
            // The returned refs include packages that were already registered and processed for
            // this vCenter as well as newly added ones, so every session records all packages it
            // may see.
            Set<IdVersionPair> addedRefs =
                  addPackages(allVcPackages, vcServerGuid);

            result.addAll(addedRefs);
         }
      }

      // The attribute is stored only when it is non-empty. A session with no packages therefore
      // has no attribute, and filterPackages then denies it every tracked package.
      if (!result.isEmpty()) {
         SessionUtil.setData(SESSION_PACKAGES_REFS, result, event.getSession());
      }
      if (_logger.isDebugEnabled()) {
         String id = SessionUtil.getHashedSessionId(event.getSession());
         _logger.debug("VC Script Plugin session init complete " + id);
      }
   }

   @Override
   public void sessionEnded(HttpSessionEvent event) throws Exception {
      // nothing to do
   }

   @Override
   public void filterPackages(Set<IdVersionPair> packages) {
      // The caller's set is changed in place. A package is removed only if it is tracked in
      // _packageRefs and missing from the session's set; packages that are not tracked pass
      // unchanged. Example: packages {A,B}, _packageRefs {A}, session {} leaves {B}.
      Set<IdVersionPair> sessionRegisteredPackages =
            (Set<IdVersionPair>) SessionUtil.getData(SESSION_PACKAGES_REFS);
      for (Iterator<IdVersionPair> iter = packages.iterator(); iter.hasNext();) {
         IdVersionPair nextInList = iter.next();

         boolean vcScriptPackage = _packageRefs.contains(nextInList);
         if (vcScriptPackage) {
            boolean sessionHasAccessToPkg =
                  sessionRegisteredPackages != null
                        && sessionRegisteredPackages.contains(nextInList);
            if (!sessionHasAccessToPkg) {
               iter.remove();
            }
         }
      }
   }

   @Override
   public void handleEvent(PluginPackageEvent event) throws Exception {
      // Only undeploy events are handled; any other event type is ignored.
      if (event.getType().equals("pluginPackageUndeployed")) {
         PluginPackageInfo[] packagesInfo =
               event.getPluginPackageInfos();
         for (PluginPackageInfo packageInfo : packagesInfo) {
            IdVersionPair packageRef = packageInfo.getPackageRef();
            packageUndeployed(packageRef);
         }
      }
   }

   /**
    * An extension whose info cannot be built, because it returns null or throws, is left out. The
    * stack trace is printed and the remaining extensions are still processed.
    */
   private List<VcPackageInfo> getVcPackages(ExtensionManager em,
                                             VcService vcService) {
      List<VcPackageInfo> result = new ArrayList<VcPackageInfo>();
      Extension[] allExtensions = em.getExtensionList();
      if (allExtensions == null) {
         return result;
      }

      for (Extension extension : allExtensions) {
         VcPackageInfo packageInfo = null;
         try {
            packageInfo = getVcPackageInfo(extension, vcService);
         } catch (Exception e) {
            e.printStackTrace();
         }

         if (packageInfo != null) {
            result.add(packageInfo);
         }
      }
      return result;
   }

   /**
    * Takes the first server entry whose type equals _extensionType. Because the ignore check looks
    * at the extension key, an ignored key skips every entry and the method returns null. Null is
    * also returned when key, version or URL is empty.
    */
   private VcPackageInfo getVcPackageInfo(Extension extension,
                                          VcService vcService)
         throws Exception {
      ServerInfo[] serverInfos = extension.server;
      if (serverInfos == null) {
         return null;
      }

      ServerInfo neededServerInfo = null;
      for (ServerInfo serverInfo : serverInfos) {
         if (!_extensionType.equals(serverInfo.type)) {
            continue;
         }

         if (isOnIgnoreList(extension.getKey())) {
            continue;
         }

         neededServerInfo = serverInfo;
         break;
      }

      if (neededServerInfo == null) {
         return null;
      }

      String key = extension.getKey();
      String version = extension.getVersion();
      String url = neededServerInfo.getUrl();

      if (StringUtil.isNullOrEmpty(key) || StringUtil.isNullOrEmpty(version)
            || StringUtil.isNullOrEmpty(url)) {
         _logger.error("Missing key, version or url in vCenter script"
               + " plugin extension: Extension.id = " + key
               + ", Extension.ClientInfo.version = " + version
               + ", Extension.ClientInfo.url = " + url);
         return null;
      }

      VcPackageInfo packageInfo = new VcPackageInfo();
      packageInfo.setId(key);
      packageInfo.setVersion(version);

      // The description is optional. Without it, name and description stay unset and only the
      // vendor is copied.
      Description description = neededServerInfo.getDescription();
      if (description != null) {
         packageInfo.setName(description.getLabel());
         packageInfo.setDescription(description.getSummary());
      }
      packageInfo.setVendor(neededServerInfo.getCompany());

      // The source vCenter and the chosen server entry travel with the package so that
      // downloadPackage can build the URL and pick the thumbprint.
      packageInfo.vcService = vcService;
      packageInfo.serverInfo = neededServerInfo;

      return packageInfo;
   }

   /**
    * Lays out packageDir/plugins/plugin.xml and packageDir/plugin-package.xml. Only the plugins
    * folder is created here; the transformer writes the two files.
    */
   private void prepareFilesAndFolders(String packageDir) {
      File pluginFolder = new File(packageDir, PLUGINS);
      pluginFile = new File(pluginFolder, PLUGIN);
      pluginPackage = new File(packageDir, PLUGIN_PACKAGE);
      pluginFolder.mkdirs();
   }

   /**
    * Checks whether the given extension key is on the default ignore list
    * or on the additional ignore list from the configuration.
    */
   private boolean isOnIgnoreList(String pluginId) {
      String ignoreListProp = IGNORED_BY_DEFAULT;
      if (_configurationService != null
            && _configurationService.getProperty(IGNORE_LIST) != null) {
         String additionalIgnore = _configurationService.getProperty(IGNORE_LIST);
         ignoreListProp += additionalIgnore;
      }

      // Entries are trimmed before comparing, so "a, b" matches "b". Empty entries never match a
      // non-empty key.
      String[] ignoreList = ignoreListProp.split(",");
      for (int i = 0; i < ignoreList.length; i++) {
         if (pluginId.equals(ignoreList[i].trim())) {
            return true;
         }
      }

      return false;
   }

   /**
    * Synchronized so that concurrent session starts do not download into the same directory or
    * overwrite pluginFile and pluginPackage. A package counts as registered if it is tracked here
    * or the extension service knows it. It is reused without a download only if it is registered
    * and this vCenter's GUID is already in its metadata. A failure affects only that one package.
    */
   private synchronized Set<IdVersionPair> addPackages(Collection<VcPackageInfo> packageInfos,
                                              String vcServerGuid) {

      Set<IdVersionPair> result = new HashSet<IdVersionPair>(packageInfos.size());

      for (VcPackageInfo packageInfo : packageInfos) {
         IdVersionPair packageRef = packageInfo.getPackageRef();
         try {
            boolean registered = _packageRefs.contains(packageRef);
            if (!registered) {
               registered =
                     _extensionService.getPluginPackageInfo(packageRef)
                           != null;
            }

            if (registered && packageHasBeenProcessedBefore(packageRef, vcServerGuid)) {
               result.add(packageRef);
               continue;
            }

            // Null means the URL was rejected as insecure, the fetch failed or the package
            // directory was invalid. The package is then skipped without being registered.
            File packageDir = downloadPackage(packageInfo);
            if (packageDir == null) {
               continue;
            }
            packageInfo.setDirectory(packageDir);
            // Only the refs that the extension service reports as added are kept, so a package it
            // declines never enters result or _packageRefs.
            Set<IdVersionPair> added =
                  _extensionService
                        .addPluginPackages(new PluginPackageInfo[] { packageInfo });
            result.addAll(added);
         } catch (Exception e) {
            _logger.error(
                  "Adding vc extension " + packageRef + " failed", e);
         }
      }

      // GUIDs are recorded after all packages are handled, so the next session from this vCenter
      // takes the reuse path in the loop above.
      for (IdVersionPair idVersionPair : result) {
         updatePackageMetadata(idVersionPair, vcServerGuid);
      }
      _packageRefs.addAll(result);
      return result;
   }

   /**
    * Adds guid to the package's SERVER_GUIDS array. Example: ["g1"] with "g2" becomes an array
    * holding g1 and g2 in HashSet order. Nothing is recorded if the lookup fails, if the package
    * is unknown, or if the GUID is already present.
    */
   private void updatePackageMetadata(IdVersionPair packageRef, String guid) {
      PluginPackageInfo packageInfo;
      try {
         packageInfo = _extensionService.getPluginPackageInfo(packageRef);
      } catch (Exception e) {
         _logger.error("ExtensionService.getPluginPackageInfo for "
               + packageRef + " failed", e);
         return;
      }

      if (packageInfo == null) {
         return;
      }

      Map<String, Object> metadata = packageInfo.getMetadata();
      if (metadata == null) {
         metadata = new HashMap<String, Object>();
         // A freshly created map must be attached to the package, or the put below would be lost.
         packageInfo.setMetadata(metadata);
      }

      Set<String> serverGuids = new HashSet<String>();
      String[] allGuids = (String[]) metadata.get(SERVER_GUIDS);
      if (allGuids != null) {
         serverGuids.addAll(Arrays.asList(allGuids));
         if (serverGuids.contains(guid)) {
            return;
         }
      }

      serverGuids.add(guid);
      metadata.put(SERVER_GUIDS, serverGuids.toArray(new String[0]));
   }

   /**
    * Returns true only if the package is known and the GUID array in its metadata contains guid. A
    * lookup failure counts as not processed, which leads to a re-download. As a side effect, a
    * missing metadata map is replaced with an empty one.
    */
   private boolean packageHasBeenProcessedBefore(IdVersionPair packageRef, String guid) {
      PluginPackageInfo packageInfo;
      try {
         packageInfo = _extensionService.getPluginPackageInfo(packageRef);
      } catch (Exception e) {
         _logger.error("ExtensionService.getPluginPackageInfo for "
               + packageRef + " failed", e);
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

      String[] allGuids = (String[]) metadata.get(SERVER_GUIDS);
      if (allGuids != null) {
         Set<String> allGuidsSet = new HashSet<String>(Arrays.asList(allGuids));
         if (allGuidsSet.contains(guid)) {
            return true;
         } else {
            return false;
         }
      }

      return false;
   }

   private File downloadPackage(VcPackageInfo packageInfo) {
      String url = ScriptPluginUtil.generateUrl(
            packageInfo.serverInfo.url, packageInfo.vcService);

      Proxy proxy = VcExtensionUtil.getHttpProxy(_configurationService);
      // Plain HTTP URLs are refused unless the configuration allows HTTP downloads; HTTPS URLs are
      // always attempted.
      if (!url.startsWith("https://") &&
            !VcExtensionUtil.isHttpDownloadAllowed(_configurationService)) {
         _logger.info("Cannot process script plugin URL " + url +
               " because it is not secure.\n" +
               "To support http URLs you need to add the flag allowHttp=true to webclient.properties.");
         return null;
      }

      HttpClient httpClient = null;

      SSLBuilder sslBuilder = new SSLBuilder();
      if (_sslConfigurationProvider != null) {
          sslBuilder.sslConfigurationProvider(_sslConfigurationProvider);
      }

      // Trust is chosen in this order: the extension's own server thumbprint if set; otherwise the
      // keystore trust store for vCenters that is2014VcOrLater accepts; otherwise the vCenter's
      // own thumbprint.
      if (StringUtil.isNullOrEmpty(packageInfo.serverInfo.getServerThumbprint())) {
         if (VcServiceUtil.is2014VcOrLater(packageInfo.vcService.getServiceGuid())) {
             httpClient =
                 sslBuilder.addTrustStore(_ksService.getKeyStore())
                           .buildHttpClientIgnoreErrors();
         } else {
             httpClient =
                 sslBuilder.thumbprint(
                                       packageInfo.vcService.getThumbprint())
                           .buildHttpClientIgnoreErrors();
         }
      } else {
         httpClient =
               sslBuilder.thumbprint(
                                     packageInfo.serverInfo.getServerThumbprint())
               .buildHttpClientIgnoreErrors();
      }

      InputStream is = null;
      try {
         is =
               httpClient.executeMethodResponseAsStream(url,
                     null, null, proxy);
      } catch (IOException e1) {
         _logger.error(
               "Cannot download script plugin configuration at URL " + url, e1);
         return null;
      }

      // Null here means that id and version would resolve outside the extension-type folder, for
      // example an id containing "../". The open stream is closed before returning.
      File packageDir = getPackageDir(packageInfo.getPackageRef());
      if (packageDir == null) {
         _logger.error("Invalid script plugin package directory for "
               + packageInfo.getPackageRef());
         StreamUtil.close(is);
         return null;
      }
      if (is != null) {
         // An existing directory that this vCenter has already processed is kept as it is. The
         // stream is only closed and the same directory is returned.
         if (!packageDir.exists()
               || (packageDir.exists() && !packageHasBeenProcessedBefore(packageInfo.getPackageRef(),
                     packageInfo.vcService.getServiceGuid()))) {
            if (packageDir.exists()) {
               // Stale contents from an earlier run are removed before the files are regenerated.
               FileUtil.deleteDir(packageDir);
            }
            prepareFilesAndFolders(packageDir.toString());
            String xmlData = "";

            Scanner s = null;

            try {
               s = new Scanner(is, "UTF-8");
               // With the "\\A" delimiter, next() returns the whole stream as one token. An empty
               // body throws NoSuchElementException and leaves xmlData as "".
               s.useDelimiter("\\A");
               xmlData = s.next();
            } catch (NoSuchElementException e) {
               e.printStackTrace();
            } finally {
               if (s != null) {
                  s.close();
               }
            }

            Document doc = XMLUtil.parseXml(xmlData);
            transform(doc, packageInfo.vcService, url);

         }
      }
      // The directory is returned even when nothing was rewritten, because addPackages needs it in
      // either case.
      StreamUtil.close(is);
      return packageDir;
   }

   /**
    * Call {@link ScriptPluginXmlTransformer} to transform the downloaded
    * script plugin configuration.
    *
    * @param doc
    *           the downloaded plugin configuration
    */
   protected void transform(Document doc, VcService vcService, String url) {
      try {
         ScriptPluginXmlTransformer transformer =
               new ScriptPluginXmlTransformer();
         transformer.processXml(doc, vcService, pluginFile,
               pluginPackage, _scriptPluginService, url);
      } catch (Exception e) {
         _logger.error("An exception occured in the xml transformer "
               + "for script plugin: " + url, e);
      }
   }

   /**
    * Builds <client app data>/script-plugin-packages/<extension type>/<id>-<version>. For id
    * "sample.plugin" and version "1.0" the last folder is "sample.plugin-1.0".
    */
   private File getPackageDir(IdVersionPair packageRef) {
      String name = packageRef.getId() + '-' + packageRef.getVersion();
      File parentDir = new File(Environment.clientAppDataFolder());

      File packageHomeDir = new File(parentDir, "script-plugin-packages");
      File extensionTypeDir = new File(packageHomeDir, _extensionType);
      File packageDir = new File(extensionTypeDir, name);
      if (!isInsideDir(packageDir, extensionTypeDir)) {
         return null;
      }
      return packageDir;
   }

   /**
    * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
    * stops a sibling from matching: "/a/bc" does not start with "/a/b/". A failure to resolve the
    * paths returns false.
    */
   private static boolean isInsideDir(File file, File baseDir) {
      try {
         String base = baseDir.getCanonicalPath() + File.separator;
         return file.getCanonicalPath().startsWith(base);
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Synchronized with addPackages so that deleting a directory cannot overlap a download into it.
    * Removing the ref means filterPackages no longer hides the package.
    */
   private synchronized void packageUndeployed(IdVersionPair packageRef) {
      _packageRefs.remove(packageRef);
      File packageDir = getPackageDir(packageRef);
      if (packageDir != null && packageDir.exists()) {
         _logger.info("Delete vc package directory '" + packageDir
               + "' because the package is undeployed.");
         FileUtil.deleteDir(packageDir);
      }
   }

   /**
    * Carries the source vCenter and the chosen server entry alongside the normal package fields.
    * It is handed to the extension service as a plain PluginPackageInfo.
    */
   private static class VcPackageInfo extends PluginPackageInfo {
      public VcService vcService;
      public ServerInfo serverInfo;
   }
}
