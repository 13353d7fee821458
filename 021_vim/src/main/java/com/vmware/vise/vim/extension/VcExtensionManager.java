/*
 * Finds client plugin packages that vCenter servers list in their ExtensionManager, downloads each
 * one as a zip, unzips it into a per-type app-data folder and registers it with the
 * ExtensionService. There are two entry paths. sessionStarted collects packages from the session's
 * startup linked VC groups and stores the set of their refs in the session. deployNewPackages logs
 * in to the VcSource servers as the SSO solution user, and it is rate-limited by the time of the
 * last deploy event. Both paths run through the two addPackages overloads: one lists packages per
 * VC in parallel, the other downloads, registers and reports each package back to that VC as
 * events. The shared sets _packageRefs and _allPackageRefs drive filterPackages and prevent
 * duplicate downloads; undeploy events clear them again.
 */
package com.vmware.vise.vim.extension;

import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.extensionfw.ExtensionFilter;
import com.vmware.vise.extensionfw.ExtensionListener;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageEvent;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.extensionfw.PluginPackageSource;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.FileUtil;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.ZipUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.common.Environment;
import com.vmware.vise.util.concurrent.BlockingUtil;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.concurrent.QueuingCachedThreadPool;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.io.StreamUtil;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityChecker;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityResult;
import com.vmware.vise.vim.commons.vcservice.VcSource;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupImpl;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl;
import com.vmware.vise.vim.extension.util.VcExtensionUtil;
import com.vmware.vise.vim.i18n.VimServicesVsphereUtil;
import com.vmware.vise.vim.security.sso.SsoSolutionUser;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.vsphere.internal.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance serves every user session and the background deployment calls, so shared state
 * lives in concurrent sets and a volatile field rather than per-session fields.
 */
public class VcExtensionManager
   implements
      UserSessionListener,
      ExtensionFilter,
      ExtensionListener,
      PluginPackageSource {

   private static final Log _logger = LogFactory.getLog(VcExtensionManager.class);

   private static final String POOL_NAME =
         "vc-extensionmanager-pool";

   /**
    * Static, so every instance of this class submits to the same pool, both for the per-VC
    * extension listing tasks and for the per-package download tasks.
    */
   private static final ExecutorService EXECUTOR = ThreadPoolFactory
         .newQueingCachedThreadPool(
               30,
               new WorkerThreadFactory(POOL_NAME),
               10,
               TimeUnit.SECONDS,
               1,
               TimeUnit.MINUTES,
               QueuingCachedThreadPool.TaskExpirationPolicy.CALLER_RUNS);

   /**
    * Metadata key under which updatePackageMetadata stores a String[] of the GUIDs of the VCs that
    * provided a package.
    */
   private static final String SERVER_GUIDS =
         "vcServerGuids";

   /**
    * Default value returned by getSessionKey; a subclass that overrides getSessionKey keeps its
    * refs under its own session key, and filterPackages reads from that same key.
    */
   private static final String SESSION_PACKAGES_REFS = "vcPackagesRefs";

   /**
    * Minimum gap after a "pluginPackageDeployed" event before deployNewPackages does any work
    * again.
    */
   private static final int MIN_DEPLOY_DELAY_MINUTES = 1;

   /**
    * Used by getPluginDeployTimeout when the property is missing, empty, not a number or below 1.
    */
   private static final long DEFAULT_DEPLOYMENT_TIMEOUT_MINUTES = 10;

   private static final String DEPLOYMENT_TIMEOUT_PROP_NAME = "newPlugins.deployTimeout";

   protected ExtensionService _extensionService;
   protected String _extensionType;
   protected ConfigurationService _configurationService;
   protected VcSource _vcSource;
   @Nullable
   protected VcServiceCompatibilityChecker _vcCompatibilityChecker;
   @Nullable
   protected SSLConfigurationProvider _sslConfigurationProvider;

   /**
    * Refs that addPackages returned from VCs, whether newly added or found already deployed;
    * filterPackages only judges packages in this set, and packageUndeployed removes them.
    */
   private final CopyOnWriteArraySet<IdVersionPair> _packageRefs = new CopyOnWriteArraySet<IdVersionPair>();

   /**
    * Refs for which a download task has been claimed; a false result from add means another call
    * already owns that download. The ref is removed again when the download or registration fails,
    * so a later call can retry.
    */
   private final CopyOnWriteArraySet<IdVersionPair> _allPackageRefs =
         new CopyOnWriteArraySet<IdVersionPair>();

   /**
    * Volatile because handleEvent writes it on event threads and isNewDeploymentAllowed reads it
    * on other threads; null means no deploy event has been seen yet.
    */
   private volatile Calendar _lastDeployTime = null;

   /**
    * Leaves _sslConfigurationProvider and _vcCompatibilityChecker null, so VCs are logged in
    * without a compatibility check and SSLBuilder runs without a provider.
    */
   @Deprecated
   public VcExtensionManager(@Nonnull ExtensionService extensionService,
                             @Nonnull String extensionType,
                             @Nonnull ConfigurationService configurationService,
                             @Nonnull VcSource vcSource) {
      this(false,
         ValidationUtil.notNull(extensionService, "extensionService is null"),
         ValidationUtil.notNull(extensionType, "extensionType is null"),
         ValidationUtil.notNull(configurationService, "configurationService is null"),
         ValidationUtil.notNull(vcSource, "vcSource is null"),
         null,
         null);
   }

   /**
    * All arguments except the compatibility checker are checked for null before anything is
    * stored.
    */
   public VcExtensionManager(@Nonnull ExtensionService extensionService,
                             @Nonnull String extensionType,
                             @Nonnull ConfigurationService configurationService,
                             @Nonnull VcSource vcSource,
                             @Nonnull SSLConfigurationProvider sslConfigurationProvider,
                             @Nullable VcServiceCompatibilityChecker vcCompatibilityChecker) {

      this(true,
         ValidationUtil.notNull(extensionService, "extensionService is null"),
         ValidationUtil.notNull(extensionType, "extensionType is null"),
         ValidationUtil.notNull(configurationService, "configurationService is null"),
         ValidationUtil.notNull(vcSource, "vcSource is null"),
         ValidationUtil.notNull(sslConfigurationProvider, "sslConfigurationProvider is null"),
         vcCompatibilityChecker);
   }

   private VcExtensionManager(boolean sslEnabled,
                              ExtensionService extensionService,
                              String extensionType,
                              ConfigurationService configurationService,
                              VcSource vcSource,
                              SSLConfigurationProvider sslConfigurationProvider,
                              VcServiceCompatibilityChecker vcCompatibilityChecker) {
      _extensionService = extensionService;
      _extensionType = extensionType;
      _configurationService = configurationService;
      _vcSource = vcSource;
      _vcCompatibilityChecker = vcCompatibilityChecker;
      _sslConfigurationProvider = sslConfigurationProvider;
   }

   /**
    * Uses addPackages with createEvent false, so packages already deployed are counted in the
    * session set as well as newly added ones, and no VC events are posted for them.
    */
   @Override
   public void sessionStarted(HttpSessionEvent event, Locale locale) throws Exception {
      HttpSession session = event.getSession();
      if(_logger.isDebugEnabled()) {
         String sessionId = SessionUtil.getHashedSessionId(session);
         _logger.debug("VC Extensions session init start " + sessionId);
      }
      LinkedVcGroup[] linkedVcGroups =
            VimSessionUtil.getLinkedVcGroupRegistry(event.getSession()).getUtils()
                  .getStartupLinkedVcGroups();

      // The union over all linked VC groups, since each group reports only its own VCs.
      Set<IdVersionPair> allPackageRefs = new HashSet<>();
      for (LinkedVcGroup linkedVcGroup: linkedVcGroups) {
         Collection<? extends VcService> vcs = linkedVcGroup.getVcServices();
         Set<IdVersionPair> linkedVcAndProxyPackageRefs = addPackages(vcs, false);
         allPackageRefs.addAll(linkedVcAndProxyPackageRefs);
      }
      // Nothing is stored when no VC offers packages; filterPackages then reads null and removes
      // every VC-sourced package for this session.
      if (!allPackageRefs.isEmpty()) {
         SessionUtil.setData(getSessionKey(), allPackageRefs, session);
      }
      if(_logger.isDebugEnabled()) {
         String sessionId = SessionUtil.getHashedSessionId(session);
         _logger.debug("VC Extensions session init complete " + sessionId);
      }
   }

   @Override
   public void sessionEnded(HttpSessionEvent event) throws Exception {
   }

   protected String getSessionKey() {
      return SESSION_PACKAGES_REFS;
   }

   /**
    * Packages not in _packageRefs pass unchanged. Example: session set {A}, _packageRefs {A,B},
    * input {A,B,C}; A stays, B is removed and C is not VC-sourced, so the result is {A,C}.
    */
   @Override
   public void filterPackages(Set<IdVersionPair> packageRefs) {

      // Read through SessionUtil without a session argument, so the caller's thread must carry the
      // session context that sessionStarted wrote into.
      Set<IdVersionPair> vcServerPackageRefs = (Set<IdVersionPair>) SessionUtil.getData(getSessionKey());

      // VC packages are kept only if the current session's VCs provide them
      Iterator<IdVersionPair> iter = packageRefs.iterator();
      while (iter.hasNext()) {
         IdVersionPair p = iter.next();
         if (_packageRefs.contains(p)) {
            if (vcServerPackageRefs != null) {
               boolean allowPackage = vcServerPackageRefs.contains(p);
               if(!allowPackage) {
                  iter.remove();
               }
            } else {
               iter.remove();
            }
         }
      }
   }

   @Override
   public void handleEvent(PluginPackageEvent event) throws Exception {
      // Stamps the deploy time for isNewDeploymentAllowed before the type check below, so deploy
      // events only update the timestamp.
      if (event.getType().equals("pluginPackageDeployed")){
         _lastDeployTime = Calendar.getInstance();
      }
      if (!event.getType().equals("pluginPackageUndeployed")) {
         return;
      }

      PluginPackageInfo[] packageInfos = event.getPluginPackageInfos();
      // Each undeployed package releases its refs and its cached directory, so a later
      // deployNewPackages can download it again.
      for (PluginPackageInfo packageInfo : packageInfos) {
         IdVersionPair pair = packageInfo.getPackageRef();
         packageUndeployed(pair);
      }
   }

   /**
    * Returns an empty set within a minute of the last deploy event. Otherwise it logs in to all
    * VcSource servers and calls addPackages with createEvent true, so refs already deployed are
    * left out of the result. Logout runs in finally, even if addPackages throws.
    */
   @Override
   public Set<IdVersionPair> deployNewPackages() {
      if (!isNewDeploymentAllowed()) {
         return Collections.emptySet();
      }

      // These settings stay on the calling thread after the method returns.
      Thread.currentThread().setContextClassLoader(VcExtensionManager.class.getClassLoader());
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

      List<VcServiceImpl> vcs =  loginToVcs(_vcSource.getVcs());

      try {
         return addPackages(vcs, true);
      } finally {
         logoutFromVcs(vcs);
      }
   }

   /**
    * Returns false when the lookup throws, so such a package is treated as new and a download is
    * attempted.
    */
   protected  boolean isPackageAlreadyDeployed(IdVersionPair packageRef) {
      try {
         return _packageRefs.contains(packageRef) || _extensionService.getPluginPackageInfo(packageRef) != null;
      } catch (Exception e) {
         _logger.error("Could not get the plugin package info for " + packageRef, e);
         return false;
      }
   }
   
   /**
    * A null extension list gives an empty list; extensions with no client entry of _extensionType,
    * or with a missing key, version or URL, are dropped because getVcPackageInfo returns null for
    * them.
    */
   protected List<VcPackageInfo> getVcPackages(ExtensionManager extManager) {
      List<VcPackageInfo> vcPackages = new ArrayList<VcPackageInfo>();
      Extension[] allExtensions = extManager.getExtensionList();
      if (allExtensions == null) {
         return vcPackages;
      }

      for (Extension ext : allExtensions) {
         VcPackageInfo packageInfo = getVcPackageInfo(ext);
         if (packageInfo != null) {
            vcPackages.add(packageInfo);
         }
      }
      return vcPackages;
   }

   /**
    * The stored Calendar is cloned so that adding a minute does not move the shared timestamp.
    * Example: last deploy at 10:00:00 gives 10:01:00; a call at 10:00:59 is refused and one at
    * 10:01:01 is allowed.
    */
   protected boolean isNewDeploymentAllowed() {
      if (_lastDeployTime == null) {
         return true;
      }
      Calendar cal = (Calendar) _lastDeployTime.clone();
      cal.add(Calendar.MINUTE, MIN_DEPLOY_DELAY_MINUTES);
      return Calendar.getInstance().after(cal);
   }

  /**
   * Servers that fail to log in or are incompatible are left out, so addPackages and logoutFromVcs
   * see only logged-in services.
   */
  private List<VcServiceImpl> loginToVcs(List<ServerInfoEx> servers) {
     List<VcServiceImpl> vcServices = new ArrayList<>();

     for (ServerInfoEx server : servers) {
        if (_logger.isDebugEnabled()) {
           _logger.debug("Logging in to VC " + server.serviceUrl);
        }
        VcServiceImpl vc = getVcService(server);
        if (vc != null) {
           vcServices.add(vc);
        }
     }
     return vcServices;
  }

  /**
   * Logs in with the SSO solution user's token and private key. The compatibility check runs
   * before login, so an incompatible VC returns null without ever being logged in. Any exception,
   * including a failed login, also gives null.
   */
  private VcServiceImpl getVcService(ServerInfoEx server){
     VcServiceImpl vc = null;
     try{
        SsoSolutionUser solutionUser = SsoUtil.getSolutionUser();
        LoginSpec spec = VcServiceUtil.createVcLoginSpec(server);
        spec.token = solutionUser.getLoggedInToken();
        spec.privateKey = solutionUser.getPrivateKey();
        vc = LinkedVcGroupImpl.createVcService(spec, null, null);

        if (_vcCompatibilityChecker != null) {
           VcServiceCompatibilityResult vcServiceCompatibilityResult = _vcCompatibilityChecker.verify(vc);
           if (!vcServiceCompatibilityResult.isCompatible()) {
              _logger.warn("VcService " + vc.getServiceUrl()  + " is incompatible: " +
                    vcServiceCompatibilityResult.getFailure().toString());
              return null;
           }
        }
        vc.login();
     } catch (Exception ex) {
        vc = null;
        _logger.error("Error creating VcService for " + server.serviceUrl, ex);
     }
     return vc;
  }

   /**
    * Each logout failure is logged and the loop continues, so one unreachable VC does not leave
    * the others logged in.
    */
   private void logoutFromVcs(List<VcServiceImpl> vcServices) {
      for (VcServiceImpl  vc : vcServices) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Logging out from VC " + vc.getServiceUrl());
         }
         try {
            vc.logout();
         } catch (Exception ex) {
            _logger.error("Could not log out from VC " + vc.getServiceUrl());
         }

      }
   }

   /**
    * Builds one listing task per VC. vcsArray keeps the same order as tasks, so result i of
    * executeTasks belongs to vcsArray[i]. Each VC's packages then go through the per-VC overload,
    * and the union of their refs is returned.
    */
   private Set<IdVersionPair> addPackages(Collection<? extends VcService> vcs, boolean createEvent) {

      Set<IdVersionPair> packageRefs = new HashSet<IdVersionPair>();

      List<Callable<List<VcPackageInfo>>> tasks =
            new ArrayList<Callable<List<VcPackageInfo>>>();
      // Sized from vcs.size() and filled in iteration order; this parallel array is the only link
      // between a task result and its VC.
      VcService[] vcsArray = new VcService[vcs.size()];
      int count = 0;
      for (final VcService vcService : vcs) {
         Callable<List<VcPackageInfo>> task = new Callable<List<VcPackageInfo>>() {
            @Override
            public List<VcPackageInfo> call() {
               if(_logger.isDebugEnabled()) {
                  _logger.debug("Checking for new plugin packages in VC " +
                     vcService.getServiceUrl());
               }

               return getVcPackages(vcService);
            }
         };
         vcsArray[count++] = vcService;
         tasks.add(task);
      }
      List<ExecutorUtil.TaskResult<List<VcPackageInfo>>> vcPackagesResults = null;
      try {
         vcPackagesResults = ExecutorUtil.executeTasks(tasks, EXECUTOR, 30, TimeUnit.SECONDS, true);
      } catch (InterruptedException ex) {
         _logger.error("The thread was interrupted while retrieving extensions",
               ex);
         // Restores the interrupt flag so the caller can still see the interruption, then returns
         // the empty set.
         Thread.currentThread().interrupt();
         return packageRefs;
      } catch (TimeoutException ex) {
         _logger.error(
               "Retrieving all the VC extensions timed out. "
                     + "Proceeding with installing the extensions that were retrieved on time",
               ex);
      }
      // A VC whose task threw is logged and skipped, and a null result list is skipped, so one bad
      // VC does not stop the packages of the others.
      for (int i=0; i < vcsArray.length; i++) {
         ExecutorUtil.TaskResult<List<VcPackageInfo>> taskResult = vcPackagesResults.get(i);
         Exception e = taskResult.getException();
         if (e != null) {
            _logger.error("Retrieving vc packages for VC " + vcsArray[i].getServiceUrl()
                  + " failed", e);
            continue;
         }
         List<VcPackageInfo> vcPackageInfos = taskResult.getResult();
         if (vcPackageInfos != null) {
            Set<IdVersionPair> partRefs = addPackages(vcPackageInfos, vcsArray[i], createEvent);
            packageRefs.addAll(partRefs);
         }
      }

      return packageRefs;
   }

   /**
    * A local package folder named by the VC GUID takes precedence over the VC's own extension
    * list. Any failure reading the remote ExtensionManager yields an empty list, so that VC
    * contributes nothing.
    */
   private List<VcPackageInfo> getVcPackages(VcService vc) {
      List<VcPackageInfo> vcPackages = getLocalVcPackages(vc.getServiceGuid());
      if (vcPackages != null) {
         return vcPackages;
      }

      try {
         ExtensionManager extManager =
               (ExtensionManager) vc.getManagedObject(vc.getServiceInstanceContent().extensionManager);
         vcPackages = getVcPackages(extManager);
      } catch (Exception e) {
         vcPackages = new ArrayList<VcPackageInfo>();
         _logger.error("Couldn't retrieve ExtensionManager: ", e);
      }

      return vcPackages;
   }

   /**
    * Uses only the first client entry whose type equals _extensionType; the extension key is
    * passed through filterExtensionSpecificContent before it becomes the package id.
    */
   private VcPackageInfo getVcPackageInfo(Extension ext) {
      Extension.ClientInfo[] clients = ext.client;
      if (clients == null) {
         return null;
      }
      Extension.ClientInfo cInfo = null;
      for (Extension.ClientInfo client : clients) {
         if (_extensionType.equals(client.type)) {
            cInfo = client;
            break;
         }
      }
      if (cInfo == null) {
         return null;
      }

      String extKey = VcExtensionUtil.filterExtensionSpecificContent(ext.getKey());
      String version = cInfo.getVersion();
      String url = cInfo.getUrl();
      if (StringUtil.isNullOrEmpty(extKey) || StringUtil.isNullOrEmpty(version)
         || StringUtil.isNullOrEmpty(url)) {
         _logger.error("Invalid VC extension data, none of these attributes can be null:\n   Extension.key = " + extKey
            + "\n   Extension.ClientInfo.version = " + version
            + "\n   Extension.ClientInfo.url = " + url);
         return null;
      }

      VcPackageInfo pInfo = new VcPackageInfo();
      pInfo.setId(extKey);

      pInfo.setVersion(version);
      Description descr = cInfo.getDescription();
      if (descr != null) {
         pInfo.setName(descr.getLabel());
         pInfo.setDescription(descr.getSummary());
      }

      pInfo.setVendor(cInfo.getCompany());

      // writePackageToFile reads url and thumbprints later to decide how the package is fetched.
      pInfo.url = url;
      pInfo.thumbprints = getExtensionServerThumbprints(ext);

      return pInfo;
   }

   /**
    * Duplicate and null thumbprints across the extension's server entries are dropped; with no
    * thumbprints the result is an empty array, which sends writePackageToFile down its non-pinned
    * path.
    */
   private String[] getExtensionServerThumbprints(Extension ext) {
      Set<String> thumbprints = new HashSet<String>();
      Extension.ServerInfo[] serverInfos = ext.server;
      if (serverInfos != null){
         for (Extension.ServerInfo serverInfo : serverInfos) {
            String serverThumbprint = serverInfo.getServerThumbprint();
            if (serverThumbprint != null) {
               thumbprints.add(serverThumbprint);
            }
         }
      }
      return thumbprints.toArray(new String[0]);
   }

   /**
    * Runs in three phases. First it submits one download task per package that is not deployed and
    * not yet claimed. Then it waits for each task in turn and posts started, success or failure
    * events to this VC. Last it records this VC's GUID on every resulting package and adds the
    * refs to _packageRefs.
    */
   private Set<IdVersionPair> addPackages(Collection<VcPackageInfo> pInfos, VcService vc, boolean createEvent) {
      Set<IdVersionPair> packageRefs = new HashSet<IdVersionPair>(pInfos.size());
      List<DownloadContext> downloadContexts = new ArrayList<DownloadContext>();
      // Read once so the download tasks and the waiting loop post events to the same EventManager
      // of this VC.
      final ManagedObjectReference eventMgr = vc.getServiceInstanceContent().eventManager;
      for (final VcPackageInfo pInfo : pInfos) {
         final IdVersionPair packageRef = pInfo.getPackageRef();
         try {
            // With createEvent false (session start), a deployed package still counts for the
            // session; with true (deployNewPackages), only new packages are reported.
            if(isPackageAlreadyDeployed(packageRef)){
               if(!createEvent){
                  packageRefs.add(packageRef);
               }
               continue;
            }
            // If another call already claimed this ref, no task is submitted and the ref is not
            // part of this call's result.
            boolean newPackage = _allPackageRefs.add(packageRef);
            if (newPackage) {

               // Captured on the caller's thread so the download task on a pool thread runs with
               // the same session context; it is cleared in finally so the pool thread does not
               // keep it.
               final SessionUtil.ThreadContext sessionCtx =
                  SessionUtil.getThreadContext(true);
               Callable<Set<IdVersionPair>> downloadTask =
                     new Callable<Set<IdVersionPair>>() {
                        @Override
                        public Set<IdVersionPair> call() throws Exception {
                           SessionUtil.setThreadContext(sessionCtx);
                           Set<IdVersionPair> addedRefs = null;
                           try {
                              Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                              Thread.currentThread().setContextClassLoader(ExtensionService.class.getClassLoader());
                              File packageDir = downloadPackage(pInfo);

                              // A null directory means downloadPackage already logged the failure;
                              // releasing the claim lets a later call retry.
                              if (packageDir == null) {
                                 _allPackageRefs.remove(packageRef);
                                 return new HashSet<IdVersionPair>();
                              }
                              pInfo.setDirectory(packageDir);
                              try {
                                 addedRefs =
                                       _extensionService.addPluginPackages(new PluginPackageInfo[] { pInfo });
                              } catch (Exception ex) {
                                 _logger.error("Adding VC extension " + packageRef + " failed", ex);
                                 // Releases the claim and reports the failure to the VC, so the
                                 // package can be retried and the VC shows why it is missing.
                                 _allPackageRefs.remove(packageRef);
                                 postVcEvent(eventMgr, Event.EventSeverity.error, "PluginDeployment.failure",
                                    pInfo.getName(), pInfo.getVersion(), ex.getMessage());
                                 return new HashSet<IdVersionPair>();
                              }
                           } finally {
                              SessionUtil.setThreadContext(null);
                           }
                           return addedRefs;
                        }
                     };
               Future<Set<IdVersionPair>> downloadFuture = EXECUTOR.submit(downloadTask);
               DownloadContext context = new DownloadContext(pInfo, downloadFuture);
               downloadContexts.add(context);
            }
         } catch (Exception ex) {
            _logger.error("Adding VC extension " + packageRef + " failed", ex);
            postVcEvent(eventMgr, Event.EventSeverity.error, "PluginDeployment.failure",
               pInfo.getName(), pInfo.getVersion(), ex.getMessage());
         }
      }

      // Read once per call and applied to each future separately, so waits run one after another.
      // Example: 3 hanging downloads with the 10-minute default can hold this call for up to 30
      // minutes.
      long deploymentTimeoutMinutes = getPluginDeployTimeout();
      for (DownloadContext downloadContext : downloadContexts) {
         String name = downloadContext.packageInfo.getName();
         String version = downloadContext.packageInfo.getVersion();
         try{
            // Posted when waiting begins, not when the task starts, so the events for each package
            // appear in submission order.
            postVcEvent(eventMgr, Event.EventSeverity.info, "PluginDeployment.started", name, version);

            Future<Set<IdVersionPair>> future = downloadContext.future;
            Set<IdVersionPair> refs = BlockingUtil.get(future, deploymentTimeoutMinutes, TimeUnit.MINUTES);

            postVcEvent(eventMgr, Event.EventSeverity.info, "PluginDeployment.success", name, version);

            packageRefs.addAll(refs);
         } catch (Exception e) {
            String errorMessage;
            // A timeout gets its own message naming the limit in minutes; other failures point to
            // the URL and the root exception.
            if (e instanceof TimeoutException) {
               errorMessage = String.format("Timeout (%d mns) while downloading or deploying package %s from %s."
                     + " Check the URL and network if the download could not complete in time, check your initialization"
                     + " code if bundles are too slow to deploy.",
                     deploymentTimeoutMinutes,
                     downloadContext.packageInfo.getId(), downloadContext.packageInfo.url);
            } else {
               errorMessage = String.format("Error while downloading or deploying package %s from %s, check the URL and "
                   + "the root exception.", downloadContext.packageInfo.getId(), downloadContext.packageInfo.url);
            }
            postVcEvent(eventMgr, Event.EventSeverity.error, "PluginDeployment.failure",
                  name, version, e.getMessage());
            _logger.error(errorMessage, e);
         }
      }

      // Refs from every path of this call get this VC's GUID, including already-deployed ones when
      // createEvent is false.
      String vcGuid = vc.getServiceGuid();
      for (IdVersionPair pair : packageRefs) {
         updatePackageMetadata(pair, vcGuid);
      }

      _packageRefs.addAll(packageRefs);
      return packageRefs;
   }
   
   /**
    * Failures to post are only logged, so event problems never abort a deployment.
    */
   private void postVcEvent(ManagedObjectReference eventMgr, Event.EventSeverity severity, String messageKey, Object... args) {
      Event event = createDynamicEvent(severity, messageKey, args);
      try {
         EventManager eventManager = (EventManager) ManagedObjectUtil.getManagedObject(eventMgr);
         eventManager.postEvent(event, null);
      } catch (Exception e) {
         _logger.error(e);
      }
   }
   
   /**
    * The message key is looked up as a localized format string and filled with args. The result
    * serves as both eventTypeId and fullFormattedMessage, and the severity enum's name becomes the
    * severity string.
    */
   private Event createDynamicEvent(Event.EventSeverity severity, String messageKey, Object... args) {
      EventEx event = new EventEx();
      event.chainId = 0;
      event.createdTime = Calendar.getInstance();
      event.key = 0;
      event.userName = VimServicesVsphereUtil.getLocalizedString("System.userName");
      String eventTypeId =
            String.format(VimServicesVsphereUtil.getLocalizedString(messageKey), args);
      event.eventTypeId = eventTypeId;
      event.fullFormattedMessage = eventTypeId;
      event.severity = severity.name();
      return event;
   }

   /**
    * Missing info or a failed lookup leaves the metadata unchanged. A null metadata map is created
    * and set on the info first. Example: ["g1"] plus "g2" is stored as a two-element array built
    * from a HashSet, so element order is not fixed; an existing GUID returns early.
    */
   private void updatePackageMetadata(IdVersionPair pair, String vcServerGuid) {
      PluginPackageInfo info;
      try {
         info = _extensionService.getPluginPackageInfo(pair);
      } catch (Exception e) {
         _logger.error("ExtensionService.getPluginPackageInfo for " + pair + " failed", e);
         return;
      }
      if (info == null) {
         return;
      }

      Map<String, Object> metadata = info.getMetadata();
      if (metadata == null) {
         metadata = new HashMap<String, Object>();
         info.setMetadata(metadata);
      }
      String[] vcGuidsArray = (String[]) metadata.get(SERVER_GUIDS);
      Set<String> vcServiceGuids = null;
      if (vcGuidsArray != null) {
         vcServiceGuids = new HashSet<String>(Arrays.asList(vcGuidsArray));
         if (vcServiceGuids.contains(vcServerGuid)) {
            return;
         }
      } else {
         vcServiceGuids = new HashSet<String>();
      }

      vcServiceGuids.add(vcServerGuid);

      metadata.put(SERVER_GUIDS, vcServiceGuids.toArray(new String[0]));
   }

   /**
    * An existing id-version directory is reused without downloading. Otherwise the zip is written
    * to a temp file and unzipped. On an IOException the partly filled directory is deleted and
    * null is returned; the temp zip is deleted in every case.
    */
   protected File downloadPackage(VcPackageInfo pkgInfo) {
      File packageDir = getPackageDir(pkgInfo.getPackageRef());
      if (packageDir == null) {
         return null;
      }
      if (packageDir.exists()) {
         return packageDir;
      }

      File packageZip = null;
      boolean packageDownloaded = false;
      try {
         try {
            packageZip = File.createTempFile("vmw-pckg", ".zip");
         } catch (IOException e) {
            String tempDirPath = System.getProperty("java.io.tmpdir");
            _logger.error("Error creating temporay file " + tempDirPath + "/vmw-pckg.zip, " +
               "while downloading " + pkgInfo.url, e);
            return null;
         }

         _logger.debug("start writePackageToFile : " + pkgInfo.getId());
         writePackageToFile(pkgInfo, packageZip);
         // Set only after the write returns, so the catch below can tell a download error from an
         // unzip error in its message.
         packageDownloaded = true;

         packageDir.mkdirs();
         ZipFile zipFile = new ZipFile(packageZip);
         try {
            ZipUtil.unzip(zipFile, packageDir);
         } finally {
            StreamUtil.close(zipFile);
         }
      } catch (IOException ex) {
         String errorMessage = "Package " + pkgInfo.getId() + " was not installed! ";
         if (!packageDownloaded) {
            errorMessage += "\nError downloading " + pkgInfo.url + ". Make sure that the URL is reachable then logout/login to force another download.";
         } else {
            errorMessage += "\nError expanding zip file found at " + pkgInfo.url + ". Make sure it is a valid zip "
                  + "file then logout/login to force another download.";
         }
         _logger.error(errorMessage, ex);

         FileUtil.deleteDir(packageDir);
         return null;
      } finally {
         if (packageZip != null) {
            packageZip.delete();
         }
      }

      _logger.info("Done expanding plugin package to " + packageDir.getAbsolutePath());
      return packageDir;
   }

   /**
    * HTTPS URLs with thumbprints use an SSLBuilder client pinned to those thumbprints, with socket
    * timeouts from Config. Every other URL, including https without thumbprints and the file: URLs
    * made by getLocalVcPackages, first needs isHttpDownloadAllowed. The configured proxy applies
    * on both paths.
    */
   private void writePackageToFile(VcPackageInfo pkgInfo, File file) throws IOException {
      String[] thumbprints = pkgInfo.thumbprints;
      URL url = new URL(pkgInfo.url);
      String protocol = url.getProtocol();
      Proxy proxy = VcExtensionUtil.getHttpProxy(_configurationService);

      final String LOG_MESSAGE =
         "Downloading plugin package from " + url.toString();
      String logInfoMsg;
      if (proxy == null) {
         logInfoMsg = LOG_MESSAGE + " (no proxy defined)";
      } else {
         logInfoMsg = LOG_MESSAGE + ", using proxy " + proxy.address().toString();
      }
      _logger.info(logInfoMsg);

      InputStream is;
      if ("https".equals(protocol) && thumbprints != null && thumbprints.length != 0) {
         SSLBuilder builder = new SSLBuilder();
         if(_sslConfigurationProvider != null) {
            builder.sslConfigurationProvider(_sslConfigurationProvider);
         }
         builder.socketReadTimeout(Config.VC_EXTENSION_MANAGER_SOCKET_READ_TIMEOUT.toIntMillis());
         builder.socketConnectionTimeout(Config.VC_EXTENSION_MANAGER_SOCKET_CONNECTION_TIMEOUT.toIntMillis());

         is = builder
            .thumbprints(thumbprints).buildHttpClientIgnoreErrors()
            .executeMethodResponseAsStream(pkgInfo.url, null, null, proxy);
      } else {
         // Returning here leaves the temp file empty without throwing, so downloadPackage goes on
         // to unzip it.
         if (!VcExtensionUtil.isHttpDownloadAllowed(_configurationService)) {
            _logger.error("The plugin package download was blocked because the URL is"
               + "not secure.  To allow http URLs add allowHttp=true to webclient.properties");
            return;
         }
         if (proxy != null) {
            URLConnection connection = url.openConnection(proxy);
            is = connection.getInputStream();
         } else {
            is = url.openStream();
         }
      }
      try {
         FileUtil.writeFile(is, file);
      } finally {
         StreamUtil.close(is);
      }
      _logger.info("Done downloading plugin package from " + url);
   }

   /**
    * Builds <appData>/vc-packages/<extensionType>/<id>-<version>, e.g. id com.a, version 1.0 gives
    * .../vc-packages/<type>/com.a-1.0. The canonical-path check returns null for ids or versions
    * such as "../x" that would resolve outside the type folder.
    */
   private File getPackageDir(IdVersionPair pair) {
      String folderName = pair.getId() + "-" + pair.getVersion();
      File rootDir = new File(Environment.clientAppDataFolder());
      File vcExt = new File(rootDir, "vc-packages");
      File extType = new File(vcExt, _extensionType);
      File packageDir = new File(extType, folderName);
      try {
         String basePath = extType.getCanonicalPath() + File.separator;
         if (!packageDir.getCanonicalPath().startsWith(basePath)) {
            _logger.error("Invalid package directory name '" + folderName + "' for package " + pair);
            return null;
         }
      } catch (IOException e) {
         _logger.error("Could not resolve the package directory for " + pair, e);
         return null;
      }
      return packageDir;
   }

   /**
    * Synchronized so concurrent undeploy events do not interleave the ref removal and directory
    * deletion for the same package; deleting the directory keeps downloadPackage from reusing
    * stale content.
    */
   protected synchronized void packageUndeployed(IdVersionPair pair) {
      _packageRefs.remove(pair);
      _allPackageRefs.remove(pair);
      File f = getPackageDir(pair);
      if (f != null && f.exists()) {
         _logger.info("Delete vc package directory '" + f + "' because the package is undeployed.");
         FileUtil.deleteDir(f);
      }
   }
   
   /**
    * Reads packages from the localVcPackagesPath system property, in a subfolder named by the VC
    * GUID, using the first .zip listed. Null means "use the VC's ExtensionManager". The name must
    * split on "-" into exactly two parts: "com.a-1.0.zip" gives id com.a, version 1.0.
    * "com.a-1.0-beta.zip" gives three parts and an empty list, which also skips the remote lookup.
    */
   private List<VcPackageInfo> getLocalVcPackages(String serverGuid) {
      String path = System.getProperty("localVcPackagesPath");
      if (path == null) {
         return null;
      }
      File pathFile = new File(path, serverGuid);
      if (!pathFile.exists()) {
         return null;
      }

      File packageZip = null;
      for (File f : pathFile.listFiles()) {
         if (f.getName().endsWith(".zip")) {
            packageZip = f;
            break;
         }
      }
      if (packageZip == null) {
         _logger.info("Package zip file not found in " + pathFile);
         return null;
      }
      List<VcPackageInfo> pInfos = new ArrayList<VcPackageInfo>();

      String packageZipName = packageZip.getName();
      packageZipName = packageZipName.substring(0, packageZipName.indexOf(".zip"));

      String[] parts = packageZipName.split("-");
      if (parts.length != 2) {
         _logger.error("Invalid package zip file name.");
         return pInfos;
      }
      String packageId = parts[0];
      String packageVersion = parts[1];

      VcPackageInfo pInfo = new VcPackageInfo();

      pInfo.setId(packageId);
      pInfo.setVersion(packageVersion);
      pInfo.url = packageZip.toURI().toString();
      pInfos.add(pInfo);

      return pInfos;
   }

   /**
    * Examples: missing or "" gives 10, "0" gives 10, "abc" fails Long.parseLong and is caught,
    * giving 10, and "15" gives 15.
    */
   private long getPluginDeployTimeout() {
      try{
         String deploymentTimeout = _configurationService.getProperty(DEPLOYMENT_TIMEOUT_PROP_NAME);

         if (StringUtil.isNullOrEmpty(deploymentTimeout)) {
            return DEFAULT_DEPLOYMENT_TIMEOUT_MINUTES;
         }

         long minutes = Long.parseLong(deploymentTimeout);

        if(minutes < 1) {
           return DEFAULT_DEPLOYMENT_TIMEOUT_MINUTES;
        }

         return minutes;
      } catch(Exception e) {
         _logger.error("Invalid " + DEPLOYMENT_TIMEOUT_PROP_NAME + " value in webclient.properties ", e);
         return DEFAULT_DEPLOYMENT_TIMEOUT_MINUTES;
      }
   }

   /**
    * Carries the download URL and server thumbprints along with the package data that
    * ExtensionService receives.
    */
   public static class VcPackageInfo extends PluginPackageInfo {
      public String url;
      public String[] thumbprints;
   }

   /**
    * Pairs a submitted download with its package so the waiting loop can name the package in
    * events and log messages.
    */
   private static class DownloadContext {
      public final VcPackageInfo packageInfo;
      public final Future<Set<IdVersionPair>> future;

      public DownloadContext(VcPackageInfo packageInfo, Future<Set<IdVersionPair>> future) {
         this.packageInfo = packageInfo;
         this.future = future;
      }
   }
}
