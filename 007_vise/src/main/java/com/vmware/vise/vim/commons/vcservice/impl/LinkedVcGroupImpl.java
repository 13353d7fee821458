/*
 * Builds a group of linked VC services from the login spec of one startup VC, and keeps them for
 * the life of the group. The constructor creates the startup service and can reject it through an
 * optional compatibility checker. It then creates peer VC services in parallel on a shared pool,
 * drops incompatible peers and their endpoints, and stores the rest in a registry with the final
 * endpoint array. login() must follow construction: it logs into the startup VC, then logs into
 * the peers in parallel, and makes a connected peer the startup service when the startup login
 * failed. getManagedObject routes a moref by its server GUID and creates and logs into a peer on
 * demand when the GUID is not yet known. logout() stops the registry from taking new services and
 * logs out each one.
 */
package com.vmware.vise.vim.commons.vcservice.impl;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.version.internal.version9;
import com.vmware.vim.binding.vim.version.internal.versions;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.concurrent.QueuingCachedThreadPool;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.I18nUtil;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VcSessionListener;
import com.vmware.vise.vim.commons.vcservice.CompatibilityException;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.PeerVcConnectionError;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityChecker;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityResult;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides access to VC servers belonging to a linked VC setup.
 */
public class LinkedVcGroupImpl implements LinkedVcGroup {
   /**
    * Authentication states held in _authStatus. compareAndSet moves them only from
    * NOT_AUTHENTICATED to AUTHENTICATING to LOGGED_IN to LOGGED_OUT, so login and logout each
    * proceed at most once per instance. A login that throws leaves the status at AUTHENTICATING,
    * and a later login call then only logs a warning.
    */
   private static final Integer NOT_AUTHENTICATED = Integer.valueOf(0);
   private static final Integer AUTHENTICATING = Integer.valueOf(1);
   private static final Integer LOGGED_IN = Integer.valueOf(2);
   private static final Integer LOGGED_OUT = Integer.valueOf(3);
   /**
    * Text looked for in the message of a RuntimeException thrown while constructing a
    * VcServiceImpl; when found, createVcService retries once with version9.
    */
   private static final String VMODL_VERSION_ERROR = "Disabled version URI";

   /**
    * Endpoint array read by getServiceEndPoints, both getServiceEndpoint lookups and peer logins;
    * it is set only in the constructor, after incompatible peers have been filtered out.
    */
   private final AtomicReference<ServiceEndpointEx[]> _serviceEndPointsRef;
   /**
    * The startup spec is passed to every peer login, and loginToPeerServers sets its userName and
    * password to null afterwards, so peer specs copied after that carry null credentials.
    */
   private final LoginSpec _loginSpec;   
   /**
    * True when the final endpoint array is empty.
    */
   private final boolean _isHostClient;
   /**
    * One callback instance is given to every VcServiceImpl of the group. Its registry and
    * endpoints are filled in only at the end of the constructor, so retries requested before then
    * return false.
    */
   private final NotAuthenticatedCallbackImpl _notAuthenticatedCb;
   private final VcRegistry _vcRegistry;
   private final VcSessionListenerRegistry _vcSessionListenerRegistry;
   private final SSLConfigurationProvider _sslConfigurationProvider;

   /**
    * Holds one of the four state constants and starts at NOT_AUTHENTICATED.
    */
   private final AtomicInteger _authStatus = new AtomicInteger(NOT_AUTHENTICATED);

   /**
    * Results for peers rejected by the checker in the constructor, kept as an unmodifiable list;
    * it is empty when there is no checker or every peer passed.
    */
   private final List<VcServiceCompatibilityResult> _incompatibleVcs;

   private static final String POOL_NAME = "linkedVcGroup-pool";

   /**
    * Static pool shared by every group instance, used both to create peer services and to log into
    * them. Keep-alive is two minutes and task expiration one minute, with the CALLER_RUNS
    * expiration policy.
    */
   private static final ExecutorService EXECUTOR=
         ThreadPoolFactory.newQueingCachedThreadPool(
            100, 
            new WorkerThreadFactory(POOL_NAME),
            2, 
            TimeUnit.MINUTES, // keep-alive time
            1, 
            TimeUnit.MINUTES, // task expiration time
            QueuingCachedThreadPool.TaskExpirationPolicy.CALLER_RUNS);

   private static final Log _logger = LogFactory.getLog(LinkedVcGroupImpl.class);

   /**
    * Constructor.
    * 
    * @param spec a valid {@LoginSpec} object.
    * 
    * @throws Exception if a startUpVc service cannot be constructed from the
    *             given {@code spec}.
    */
   public LinkedVcGroupImpl(@Nonnull LoginSpec spec)
         throws Exception {
      // Delegates with no checker and no SSL provider, so no VC is rejected and peer VMODL
      // versions are worked out with a null provider.
      this(spec, null, null);
   }

   /**
    * Constructor.
    * 
    * @param startupVcSpec a valid {@LoginSpec} object.
    * @param compatibilityChecker a {@code VcServiceCompatibilityChecker}
    *           instance that has to be used to check the VC servers'
    *           compatibility - for example, the minimum Vmodl versions used in
    *           the communication that the Vc servers are expected to support.
    *           The use of this {@code compatibilityChecker} parameter is
    *           optional. If it is specified, incompatible peer VCs are left
    *           out of the group and an incompatible startup VC causes a
    *           {@code CompatibilityException}.
    * @param sslConfigurationProvider an optional {@code SSLConfigurationProvider}
    *           used when determining the {@code vmodl.version} of peer VCs.
    * 
    * @throws Exception if a startUpVc service cannot be constructed from the
    *            given {@code startupVcSpec}.
    */
   public LinkedVcGroupImpl(@Nonnull LoginSpec startupVcSpec,
         @Nullable VcServiceCompatibilityChecker compatibilityChecker,
         @Nullable SSLConfigurationProvider sslConfigurationProvider)
         throws Exception {
      // Delegates with no endpoints to skip, so a service is attempted for every peer VC endpoint.
      this(startupVcSpec, compatibilityChecker, sslConfigurationProvider, null);
   }

   /**
    * Constructor.
    * 
    * @param startupVcSpec a valid {@LoginSpec} object.
    * @param compatibilityChecker a {@code VcServiceCompatibilityChecker}
    *           instance that has to be used to check the VC servers'
    *           compatibility - for example, the minimum Vmodl versions used in
    *           the communication that the Vc servers are expected to support.
    *           The use of this {@code compatibilityChecker} parameter is
    *           optional. If it is specified, incompatible peer VCs are left
    *           out of the group and an incompatible startup VC causes a
    *           {@code CompatibilityException}.
    * @param sslConfigurationProvider an optional {@code SSLConfigurationProvider}
    *           used when determining the {@code vmodl.version} of peer VCs.
    * @param endpointsToSkip an optional list of endpoints for which no Vc services
    *           will be created and logged in.
    * 
    * @throws Exception if a startUpVc service cannot be constructed from the
    *            given {@code startupVcSpec}.
    */
   public LinkedVcGroupImpl(
         @Nonnull LoginSpec startupVcSpec,
         @Nullable VcServiceCompatibilityChecker compatibilityChecker,
         @Nullable SSLConfigurationProvider sslConfigurationProvider,
         @Nullable Collection<? extends ServiceEndpointEx> endpointsToSkip)
         throws Exception {
      // Only the spec is validated; the checker, the SSL provider and the skip list may all be
      // null.
      ValidationUtil.paramsNotNull(startupVcSpec);

      // Keyed by service GUID and becomes the registry's fixed initial map. The startup service
      // goes in first, then each compatible peer; a later entry with the same GUID replaces the
      // earlier one.
      Map<String, VcServiceImpl> confirmedCompatibleVcServices =
            new HashMap<String, VcServiceImpl>();
      // One listener registry is shared by every service this group creates, so listeners added
      // later reach all of them.
      _vcSessionListenerRegistry = new VcSessionListenerRegistry();

      _loginSpec = startupVcSpec;
      _sslConfigurationProvider = sslConfigurationProvider;
      // Must exist before any service is created because createVcService takes it; it can only
      // retry once the fields are set at the end of the constructor.
      _notAuthenticatedCb = new NotAuthenticatedCallbackImpl(_loginSpec);

      // Any construction failure other than the disabled-version case propagates out of the
      // constructor unchanged.
      VcServiceImpl startupVcService =
            createVcService(_loginSpec, _notAuthenticatedCb, _vcSessionListenerRegistry);

      // An incompatible startup VC is fatal. The failure is logged with its URL, the failure text
      // and the version when that is not blank, and a CompatibilityException with the checker's
      // localized message is thrown.
      if (compatibilityChecker != null) {
         VcServiceCompatibilityResult compatibilityCheckResults =
               compatibilityChecker.verify(startupVcService);
         if (!compatibilityCheckResults.isCompatible()) {
            String localizedErrorMessage =
                  compatibilityCheckResults.getLocalizedErrorMessage();
            String errMsg = String.format(I18nUtil
                  .getLocalizedString("linkedVcGroup.startupVcServiceIsIncompatible"),
                  localizedErrorMessage);

            String vcVersion = startupVcService.getServiceVersion();
            _logger.error("Startup VC " + startupVcService.getServiceUrl()
                  + " is not compatible: "
                  + compatibilityCheckResults.getFailure().toString()
                  + (StringUtil.isNullOrWhitespace(vcVersion) ?
                        "" : " (version: " + vcVersion + ")"));
            throw new CompatibilityException(localizedErrorMessage);
         }
      }

      // Endpoints as first reported by the startup VC; if peers are rejected below, this is read
      // again after their endpoints are removed.
      ServiceEndpointEx[] peerServersEndPoints =
            startupVcService.getServiceEndPoints();
      confirmedCompatibleVcServices.put(startupVcService.getServiceGuid(),
            startupVcService);

      // Blocks for at most two minutes and returns only the peers created in that time. Peers that
      // fail to be created are logged and left out, and none of them is logged in yet.
      List<VcServiceImpl> vcServices =
            fetchPeerServers(peerServersEndPoints,
                  endpointsToSkip, 
                  startupVcService, 
                  _loginSpec,
                  _notAuthenticatedCb, 
                  _vcSessionListenerRegistry);

      List<VcServiceCompatibilityResult> incompatibleVcs = null;

      // Without a checker, every fetched peer is accepted.
      for (VcServiceImpl vc : vcServices) {
         if (compatibilityChecker != null) {
            VcServiceCompatibilityResult compatibilityCheckResults =
                  compatibilityChecker.verify(vc);
            if (!compatibilityCheckResults.isCompatible()) {
               if (incompatibleVcs == null) {
                  incompatibleVcs =
                        new ArrayList<VcServiceCompatibilityResult>(5);
               }
               incompatibleVcs.add(compatibilityCheckResults);
               
               String vcVersion = vc.getServiceVersion();
               _logger.error("Peer VC " + vc.getServiceUrl() + " is not compatible: "
                     + compatibilityCheckResults.getFailure().toString()
                     + (StringUtil.isNullOrWhitespace(vcVersion) ?
                           "" : " (version: " + vcVersion + ")"));
   
               // A rejected peer never reaches the confirmed map, so the registry never holds it,
               // but it is still reported through getIncompatibleVcs.
               continue;
            }
         }

         confirmedCompatibleVcServices.put(vc.getServiceGuid(), vc);
      }

      // When any peer was rejected, every accepted service, including the startup one, removes the
      // endpoints related to the rejected services, so the group's endpoint view leaves them out.
      if (incompatibleVcs != null) {
         List<VcService> incompatibleVcServices =
               new ArrayList<VcService>(incompatibleVcs.size());
         for (VcServiceCompatibilityResult compRes : incompatibleVcs) {
            incompatibleVcServices.add(compRes.getVcService());
         }

         for (VcServiceImpl vcs : confirmedCompatibleVcServices.values()) {
            vcs.removeServiceEndpointsRelatedToVcServices(incompatibleVcServices);
         }

         // Must come after the removal loop; reading the array earlier would keep the rejected
         // peers' endpoints.
         peerServersEndPoints = startupVcService.getServiceEndPoints();

         _incompatibleVcs =
               Collections.unmodifiableList(incompatibleVcs);
      } else {
         _incompatibleVcs =
               Collections.<VcServiceCompatibilityResult>emptyList();
      }

      // The registry wraps the map in an unmodifiable view, so the initial set of services is
      // fixed from here on.
      _vcRegistry = new VcRegistry(confirmedCompatibleVcServices);
      _vcRegistry.setStartupVcService(startupVcService);
      // Setting these fields makes retries possible; they are volatile, so threads calling retry
      // see the values written here.
      _notAuthenticatedCb._vcRegistry = _vcRegistry;
      _notAuthenticatedCb._serviceEndPoints = peerServersEndPoints;
      // This filtered array is the one used for getServiceEndPoints, the endpoint lookups and
      // ticket keys.
      _serviceEndPointsRef = new AtomicReference<ServiceEndpointEx[]>(peerServersEndPoints);
      // With no service endpoints the group is a host client.
      _isHostClient = peerServersEndPoints.length == 0;
   }

   @Override
   public void login() throws Exception {
      // Only the first call made while NOT_AUTHENTICATED goes ahead; a repeated, concurrent or
      // post-logout call logs a warning and returns without error.
      if (!_authStatus.compareAndSet(NOT_AUTHENTICATED, AUTHENTICATING)) {
         _logger.warn("invoked login more than once");
         return;
      }

      VcServiceImpl startupVc = _vcRegistry.getStartupVcService();

      // Guards against a registry with no startup service before any login is tried.
      if (startupVc == null) {
         throw new IllegalStateException(I18nUtil.getLocalizedString("linkedVcGroup.notInitialized"));
      } 

      Exception loginToStartupVcException = null;
      boolean startUpLoginSucceeded = false;

      _logger.info("Logging into start up VC: " + startupVc.getServiceUrl());

      // A startup login failure is stored, not thrown, so the peers are still tried and one of
      // them can take over as the startup service.
      try {
         startupVc.login();
         startUpLoginSucceeded = true;
         _logger.info("Login successful to start up VC: " + startupVc.getServiceUrl());
      } catch (Exception ex) {
         _logger.warn(
               "Login to the startup vc failed, we are now attempting login to other peer servers.");
         loginToStartupVcException = ex;
      }

      // Runs whether or not the startup login worked. Without a connected startup VC and without a
      // clone ticket, each peer falls back to its own login.
      loginToPeerServers(startupVc);

      if (!startUpLoginSucceeded) {
         // if the login on the startup VC failed check the other VCs
         for (VcService vc : _vcRegistry.getInitialVcServices()) {
            if (vc.getConnectionInfo().getConnectionState()) {
               _vcRegistry.setStartupVcService((VcServiceImpl)vc);
               startUpLoginSucceeded = true;
               break;
            }
         }
      }

      if (!startUpLoginSucceeded) {
         // Rethrows the original startup exception; the status stays AUTHENTICATING.
         throw loginToStartupVcException;
      }

      // Moves to LOGGED_IN, the state that getManagedObject and logout both require.
      if (!_authStatus.compareAndSet(AUTHENTICATING, LOGGED_IN)) {
         throw new IllegalStateException("failure to update login status.");
      }
   }

   @Override
   public boolean supportsLoginByToken() {
      // Asks the current startup service, which login may have replaced with a peer.
      return _vcRegistry.getStartupVcService().supportsLoginByToken();
   }

   @Override
   public void logout() {
      // Only a logged-in group logs out; in any other state it just warns and returns.
      if (!_authStatus.compareAndSet(LOGGED_IN, LOGGED_OUT)) {
         _logger.warn("Not logged in to this vc group");
         return;
      }

      // Stops the registry first, so a getManagedObject call racing with logout gets null from
      // addVcService instead of adding a service the loop below would miss.
      _vcRegistry.shutdown();

      // Covers initial and dynamic services; getVcServices waits on each pending dynamic task. A
      // failed logout is logged and does not stop the others.
      for (VcServiceImpl vc : _vcRegistry.getVcServices()) {
         try {
            vc.logout();
         } catch (Exception ex) {
            _logger.error("Failed to logout", ex);
         }
      }
   }

   @Override 
   public Collection<VcService> getVcServices() {
      // Keeps only services whose connection info error code is exactly "noError"; any other code
      // leaves the service out.
      ArrayList<VcService> validServices = new ArrayList<VcService>();

      Collection<? extends VcService> vcServices = _vcRegistry.getVcServices();
      for (VcService vcService : vcServices) {
         VcServiceConnectionInfo ci = vcService.getConnectionInfo();
         if ("noError".equals(ci.getErrorCode())) {
            validServices.add(vcService);
         }
      }

      return validServices;
   }

   @Override
   public VcService getVcService(String vcServiceGuid) {
      // Looks in the initial map first and then among the dynamic tasks, waiting for a pending
      // one; an unknown GUID is logged and yields null.
      VcServiceImpl vcService = _vcRegistry.getVcService(vcServiceGuid);
      if (vcService == null) {
         _logger.error("getVcService returned null for: " + vcServiceGuid);
      }

      return vcService;
   }

   @Override
   public VcService getStartUpVcService() {
      // After a failed startup login this can be a peer that login promoted.
      return _vcRegistry.getStartupVcService();
   }

   @Override
   public boolean isHostClient() {
      return _isHostClient;
   }

   @Override
   public ServiceEndpointEx[] getServiceEndPoints() {
      ServiceEndpointEx[] serviceEndpoints = _serviceEndPointsRef.get();
      // Copies the array so callers cannot replace the group's entries; the endpoint objects
      // themselves are shared.
      return Arrays.copyOf(serviceEndpoints, serviceEndpoints.length);
   }

   @Override
   public ServiceEndpointEx getServiceEndpoint(
         String instanceGuid, ServiceDirectory.ServiceProtocol protocol) {

      ServiceEndpointEx[] serviceEndpoints = _serviceEndPointsRef.get();
      // Linear scan in which the first endpoint matching both the instance UUID and the protocol's
      // enum name wins; null when none matches.
      for(ServiceEndpointEx serviceEndpoint : serviceEndpoints) {
         if(serviceEndpoint.instanceUuid.equals(instanceGuid)
               && serviceEndpoint.protocol.equals(protocol.name())) {
            return serviceEndpoint;
         }
      }
      return null; 
   }

   /**
    * Same scan but matches on endpoint type; getManagedObject uses it to find a VC endpoint for a
    * GUID it has no service for.
    */
   private ServiceDirectory.ServiceEndpoint getServiceEndpoint(
         String instanceGuid, ServiceEndpointType serviceEndpointType) {
      ServiceEndpointEx[] serviceEndpoints = _serviceEndPointsRef.get();
      for(ServiceEndpointEx serviceEndpoint : serviceEndpoints) {
         if(serviceEndpoint.instanceUuid.equals(instanceGuid)
               && serviceEndpoint.getServiceEndpointType() == serviceEndpointType) {
            return serviceEndpoint;
         }
      }
      return null;
   }

   @Nonnull
   public Collection<VcServiceCompatibilityResult> getIncompatibleVcs() {
      return _incompatibleVcs;
   }
   
   @Override
   public ManagedObject getManagedObject(ManagedObjectReference moref)
         throws Exception {
      // The moref value is checked before the login state, so an invalid moref throws even when
      // the group is not logged in; the server GUID is checked only after the state check.
      if (moref == null || StringUtil.isNullOrEmpty(moref.getValue())) {
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
               "error.invalidMoref"));
      }

      // A group that is not logged in returns null instead of throwing.
      if (LOGGED_IN != _authStatus.get()) {
         _logger.warn("Linked vc group not logged in");
         return null;
      }

      VcServiceImpl startupVc = _vcRegistry.getStartupVcService();

      if (StringUtil.isNullOrEmpty(moref.getServerGuid())) {
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
               "error.invalidMoref"));
      }

      String vcGuid = moref.getServerGuid();
   
      // Checks the initial services, then the dynamic tasks, waiting for one that is still
      // running.
      VcServiceImpl vc = _vcRegistry.getVcService(vcGuid);

      // An unknown GUID can only be served if the current endpoints list a VC endpoint for it; any
      // other GUID is rejected as an invalid moref.
      if (vc == null) {
         ServiceDirectory.ServiceEndpoint serviceEndPoint = 
               getServiceEndpoint(vcGuid, ServiceEndpointType.VC);
         if (serviceEndPoint == null) {
            throw new IllegalArgumentException(I18nUtil.getLocalizedString(
                  "error.invalidMoref"));
         }
         Callable<VcServiceImpl> initTask = getInitializeVcTask(
               startupVc, 
               _serviceEndPointsRef.get(),
               serviceEndPoint, 
               _loginSpec, _notAuthenticatedCb, _vcSessionListenerRegistry);
         // The task is only wrapped here; addVcService runs it on this thread, and only if no task
         // is already registered for the GUID.
         FutureTask<VcServiceImpl> newTask = new FutureTask<VcServiceImpl>(initTask);

         // Returns null after logout, the already-registered task when another caller got there
         // first, or newTask after it has run.
         FutureTask<VcServiceImpl> oldTask = _vcRegistry.addVcService(vcGuid, newTask);
         if (oldTask == null) {
            _logger.warn("Linked vc group already logged out. Can't create new Vc");
            return null;
         }

         // Blocks until the creating thread has finished. A task that failed to create the service
         // returns null, which becomes PeerVcConnectionError with the endpoint URL. That task
         // stays registered, so later calls for the same GUID hit the same null result.
         vc = oldTask.get();

         if (vc == null) {
            throw new PeerVcConnectionError(serviceEndPoint.getUrl(), null);
         }
      }

      // A known but disconnected service is logged in again before use, choosing between ticket
      // and direct login in the same way as login().
      if (!vc.getConnectionInfo().getConnectionState()) {
         ServiceEndpointEx[] svcEndPoints = _serviceEndPointsRef.get();
         loginToPeerService(vc, startupVc,
               _loginSpec, svcEndPoints);
      }

      // The call goes to the service that owns the moref's server GUID.
      return vc.getManagedObject(moref);
   }

   @Override
   public void addVcSessionListener(VcSessionListener sessionListener) {
      ValidationUtil.paramsNotNull(sessionListener);
      // The registry is shared by every service of the group, so the listener covers existing
      // services and ones created later.
      _vcSessionListenerRegistry.addListener(sessionListener);
   }
   
   @Override
   public boolean removeVcSessionListener(VcSessionListener sessionListener) {
      ValidationUtil.paramsNotNull(sessionListener);
      return _vcSessionListenerRegistry.removeListener(sessionListener);
   }

   /**
    * Static factory used for the startup VC and for every peer, both at construction and on
    * demand.
    */
   public static VcServiceImpl createVcService(LoginSpec loginSpec,
         VcServiceImpl.NotAuthenticatedCallback callbackObj,
         VcSessionListenerRegistry vcSessionListenerRegistry)
         throws Exception {
      VcServiceImpl vcService = null;
      
      try {
         vcService = new VcServiceImpl(loginSpec, callbackObj, vcSessionListenerRegistry);
      } catch (RuntimeException e) {
         // Only a RuntimeException whose message contains the disabled-version text causes a
         // single retry. That retry writes version9 into the caller's spec, so the change stays on
         // that spec. A second failure, or any other exception, propagates.
         if (!StringUtil.isNullOrEmpty(e.getMessage()) &&
               e.getMessage().contains(VMODL_VERSION_ERROR)) {
            loginSpec.vmodlVersion = version9.class;
            vcService = new VcServiceImpl(loginSpec, callbackObj, vcSessionListenerRegistry);
         } else {
            throw e;
         }
      }

      return vcService;
   }

   /**
    * Builds the task that getManagedObject uses to add a peer on demand; it creates the service
    * and logs it in, in that order.
    */
   private Callable<VcServiceImpl> getInitializeVcTask(
         final VcServiceImpl startUpVcService,
         final ServiceEndpointEx[] serviceEndPoints,
         final ServiceDirectory.ServiceEndpoint endPoint,
         final LoginSpec loginSpec,
         final NotAuthenticatedCallbackImpl notAuthenticatedCb,
         final VcSessionListenerRegistry vcSessionListenerRegistry) {

      // These checks run only when assertions are enabled.
      assert startUpVcService != null;
      assert serviceEndPoints != null;
      assert endPoint != null;
      assert loginSpec != null;
      assert notAuthenticatedCb != null;
      assert vcSessionListenerRegistry != null;

      Callable<VcServiceImpl> task = new Callable<VcServiceImpl>() {

         @Override
         public VcServiceImpl call() {
            VcServiceImpl vc = null;
            // Errors are logged and swallowed. The task returns null if creation failed, or the
            // created but possibly disconnected service if only the login failed.
            try {
               // The endpoint comes from the private lookup over the ServiceEndpointEx array, so
               // the cast matches the element type.
               vc = createPeerService(
                     loginSpec,
                     (ServiceEndpointEx)endPoint, 
                     serviceEndPoints,
                     notAuthenticatedCb, vcSessionListenerRegistry);
               loginToPeerService(vc, startUpVcService,
                     loginSpec, serviceEndPoints);
            } catch (Exception ex) {
               _logger.error("Failed to connect to peer vCenter server - "
                     + endPoint.url, ex);
            }
            return vc;
         }

         @Override
         public String toString() {
            // Names the startup VC's URL, not the peer's.
            return "InitializeVcTask:" + startUpVcService.getServiceUrl();
         }
      };
      return task;
   }

   /**
    * Login to the peer vc using the best possible mechanism - either a session
    * ticket if the environment is not a heterogenous one or username and
    * password (using the sspi token) if it is a heterogenous one.
    *
    * @param peerVc peer Vc to which authentication is required
    * @param startUpVc start up Vc to which authentication is already done.
    * @param loginSpec login credentials used to authenticate to startUpVc.
    * @param endPoints collection of endPoints of the linked vc group
    *
    * @return Vc's connection info
    * @throws Exception in case of errors
    */
   private static VcServiceConnectionInfo loginToPeerService(
         VcServiceImpl peerVc, VcServiceImpl startUpVc,
         LoginSpec loginSpec, ServiceEndpointEx[] endPoints) throws Exception {

      // If either Vc supports login-by-token, or the startup Vc is not
      // connected, only simple login is valid.
      boolean heterogeneous =
            supportsLoginByTicket(peerVc, startUpVc) &&
            startUpVc.getConnectionInfo().getConnectionState();

      // A clone session ticket in the login spec forces the ticket login.
      if (heterogeneous || loginSpec.cloneSessionTicket != null) {
         // The ticket path asks the startup VC's session manager for a ticket; with a clone ticket
         // in the spec it is taken even when the startup VC is disconnected.
         return loginToPeerServiceByTicket(peerVc, startUpVc, endPoints);
      } else {
         // The peer logs in with the credentials copied into its own spec when it was created.
         return peerVc.login();
      }
   }

   /**
    * True only when neither side supports token login: startup false and peer false gives true,
    * and any true gives false.
    */
   private static boolean supportsLoginByTicket(VcServiceImpl peerVc, VcServiceImpl startUpVc) {
      // When the peerVc and startupVc VMODL version indicates that sessionToken is not
      // supported then loginBySessionTicket is supported
      return (!startUpVc.supportsLoginByToken() && !peerVc.supportsLoginByToken());
   }
   
   private static VcServiceConnectionInfo loginToPeerServiceByTicket(
         VcServiceImpl peerVc, VcServiceImpl startUpVc,
         ServiceEndpointEx[] endPoints) throws Exception {
      // The session manager moref is read from the startup VC's service content on each call.
      ManagedObjectReference sessionManagerMoref =
            startUpVc.getServiceInstanceContent().getSessionManager();

      SessionManager sessionMgr = (SessionManager)
            startUpVc.getManagedObject(sessionManagerMoref);

      // Acquire a ticket on the startup VC for the peer VC, identified by the
      // key of its endpoint.
      String dstVcGuid = getServiceKey(peerVc.getServiceGuid(), endPoints);

      _logger.debug("Calling sessionManager.acquireSessionTicket on server - " + peerVc.getServiceUrl());
      // The key comes from getServiceKey and is null when no VC endpoint matches the peer's GUID;
      // it is passed on as it is.
      String ticket = sessionMgr.acquireSessionTicket(dstVcGuid);
      _logger.debug("sessionManager.acquireSessionTicket call complete on server - " + peerVc.getServiceUrl());
      
      // login to this VC using the ticket
      VcServiceConnectionInfo vcConnectionInfo =
            peerVc.loginBySessionTicket(ticket);

      return vcConnectionInfo;
   }

   private static String getServiceKey(String serviceGuid,
         ServiceEndpointEx[] endPoints) {
      // Returns the key of the first VC-type endpoint whose instance UUID equals the GUID;
      // endpoints of other types with the same UUID are ignored.
      for(ServiceEndpointEx endPoint : endPoints) {
         if(endPoint.getServiceEndpointType() == ServiceEndpointType.VC &&
               endPoint.instanceUuid.equals(serviceGuid)) {
            return endPoint.getKey();
         }
      }
      return null;
   }

   /**
    * Creates the peer services in parallel but does not log them in; login happens later in
    * login().
    */
   private List<VcServiceImpl> fetchPeerServers(
         ServiceEndpointEx[] endPoints,
         Collection<? extends ServiceEndpointEx> endPointsToSkip,
         VcServiceImpl startUpVcService,
         LoginSpec loginSpec,
         VcServiceImpl.NotAuthenticatedCallback notAuthenticatedCb,
         VcSessionListenerRegistry vcSessionListenerRegistry) throws Exception { 

      _logger.info("Processing peer vc servers - " + startUpVcService.getServiceUrl());

      // Used to leave out the startup VC's own endpoint.
      final String startUpVcId = startUpVcService.getServiceGuid();

      // The fetched list of peer servers will be modified on different threads.
      final Lock peerServersLock = new ReentrantLock();
      // Guarded by peerServersLock; workers add to it only while serverModificationAllowed is
      // true.
      final List<VcServiceImpl> peerServers = new ArrayList<VcServiceImpl>();
      // Once the main thread sets this to false, workers that finish late log out their service
      // instead of adding it.
      final AtomicBoolean serverModificationAllowed = new AtomicBoolean(true);

      // One count per endpoint; endpoints without a worker count down at once.
      final CountDownLatch workerDoneSignal =
            new CountDownLatch(endPoints.length);

      // Each endpoint counts the latch down exactly once, either here or in a worker's finally
      // block. For example, five endpoints with two eligible peers give three direct countdowns
      // and two from workers.
      for (int count = 0; count < endPoints.length; ++count) {

         final ServiceEndpointEx endPoint = endPoints[count];

         // Eligible endpoints are VC-type, are not the startup VC, and are not in the skip list;
         // the skip check uses the list's contains.
         if (endPoint.getServiceEndpointType() == ServiceEndpointType.VC
               && !endPoint.getInstanceUuid().equals(startUpVcId)
               && (endPointsToSkip == null ||
                     !endPointsToSkip.contains(endPoint))) {
            // Captures the caller's session context so each worker runs with it.
            final SessionUtil.ThreadContext threadContext =
                  SessionUtil.getThreadContext();
            Runnable worker = new Runnable() {
               @Override
               public void run() {
                  try {
                     // Installed per worker and reset to null in finally, so a pooled thread does
                     // not keep this context for a later task.
                     SessionUtil.setThreadContext(threadContext);

                     // Each peer gets its own spec built by createLoginSpec, so the per-endpoint
                     // URL and thumbprint never touch the startup spec.
                     VcServiceImpl peerVc = createPeerService(
                           loginSpec,
                           endPoint,
                           endPoints,
                           notAuthenticatedCb,
                           vcSessionListenerRegistry);
                     boolean logoutNeeded = false;

                     // We don't synchronize the potential logout call to avoid
                     // blocking below.
                     peerServersLock.lock();
                     try {
                        // The decision is made under the lock, so each created service either ends
                        // up in the snapshot or is logged out, never both and never neither.
                        if (serverModificationAllowed.get()) {
                           peerServers.add(peerVc);
                        } else {
                           logoutNeeded = true;
                        }
                     } finally {
                        peerServersLock.unlock();
                     }

                     if (logoutNeeded) {
                        _logger.warn("The created peer VcService will be discarded"
                              + " because it is no longer needed: "
                              + loginSpec.serviceUrl);
                        // The logout runs outside the lock so that a slow logout does not block
                        // the main thread's snapshot.
                        peerVc.logout();
                     }

                  } catch (Exception ex) {
                     _logger.error(
                           "Failed to connect to peer vCenter server - " 
                                 + endPoint.url, ex);
                  } finally {
                     // Counting down in finally keeps the main thread from waiting the full
                     // timeout for a worker that failed.
                     workerDoneSignal.countDown();
                     SessionUtil.setThreadContext(null);
                  }
               }
            };

            // The returned future is not kept; results come back only through peerServers.
            EXECUTOR.submit(worker);
         } else {
            // The endpoint is not a VC, is the start up vc or is to be
            // skipped. Tell the main thread it doesn't need to wait for any
            // worker thread for this endpoint.
            workerDoneSignal.countDown();
         }
      }

      // Waits two minutes at most and then continues with what is done. An interrupt propagates
      // out of the constructor as InterruptedException.
      if (workerDoneSignal.await(2, TimeUnit.MINUTES)) {
         _logger.info("Peer vc servers processed successfully - " + 
               startUpVcService.getServiceUrl());
      } else {
         _logger.info("Timed out while waiting for peer VC servers " +
               "to be processed. Will proceed only with the " +
               "VCs that were proceesed. (" +
               startUpVcService.getServiceUrl() + ")");
      }

      // Synchronize access to the shared peerServers
      List<VcServiceImpl> peerServersSnapshot = new ArrayList<VcServiceImpl>();
      // From here on no worker can add to peerServers, because the flag is cleared under the same
      // lock.
      peerServersLock.lock();
      try {
         serverModificationAllowed.set(false);

         peerServersSnapshot.addAll(peerServers);
         // The snapshot is a separate list, so the caller is not affected by any later change to
         // the shared list.
         peerServers.clear();
      } finally {
         peerServersLock.unlock();
      }

      logVcServiceUrls("Peer VC servers:", peerServersSnapshot);

      return peerServersSnapshot;
   }

   /**
    * Produces a single line such as "Peer VC servers: [url1, url2]"; a null entry prints as null
    * and an empty list gives "Peer VC servers: []".
    */
   private static void logVcServiceUrls(String preText, List<? extends VcService> vcs) {
      if (vcs == null) {
         return;
      }

      // Collect all the URLs into a single info-level message.
      boolean additionalEntry = false;
      StringBuilder builder = new StringBuilder(200);
      if (preText != null) {
         builder.append(preText);
      }
      builder.append(" [");
      for (VcService vc : vcs) {
         String url = (vc != null) ? vc.getServiceUrl() : null;
         if (additionalEntry) {
            builder.append(", ");
         }
         builder.append(url);
         additionalEntry = true;
      }
      builder.append(']');

      _logger.info(builder.toString());
   }

   /**
    * Logs in every initial service except the startup one, in parallel, and waits up to two
    * minutes; failures are logged, not thrown.
    */
   private void loginToPeerServers(final VcServiceImpl startUpVcService) {
      // Exactly one endpoint is treated as a non-linked setup; this early return also skips
      // clearing the credentials at the end.
      if (_serviceEndPointsRef.get().length == 1) {
         _logger.info("This is not a linked vc setup");
         return;
      }

      _logger.info("Login to peer vc servers - " + startUpVcService.getServiceUrl());

      Collection<VcServiceImpl> connectedPeerVcServices =
            _vcRegistry.getInitialVcServices();

      // Sized as the number of initial services minus one for the startup service, which the loop
      // skips; for example, the startup plus three peers gives a count of three.
      final CountDownLatch workerDoneSignal =
            new CountDownLatch(connectedPeerVcServices.size() - 1);

      List<String> peerServices = new LinkedList<String>();

      for (final VcServiceImpl peerService : connectedPeerVcServices) {

         if (peerService == null) {
            _logger.warn("A null peerService encountered. Ignoring it.");
            continue;
         }

         // Compares by identity with the service passed in, which is the registry's startup
         // service at the time of the call.
         if (peerService == startUpVcService) {
            continue;
         }

         peerServices.add(peerService.getServiceUrl());

         final SessionUtil.ThreadContext threadContext =
               SessionUtil.getThreadContext();
         Callable<Object> worker = new Callable<Object>() {
            @Override
            public Object call() {
               try {
                  SessionUtil.setThreadContext(threadContext);
                  // Reads the endpoint array when the task runs, for the ticket key lookup.
                  ServiceEndpointEx[] svcEndPoints = _serviceEndPointsRef.get();
                  loginToPeerService(peerService, startUpVcService,
                        _loginSpec, svcEndPoints);
               } catch (Exception ex) {
                  _logger.error("Failed to login to peer vCenter server - "
                        + peerService.getServiceUrl(), ex);
               } finally {
                  workerDoneSignal.countDown();
                  SessionUtil.setThreadContext(null);
               }
               return null;
            }

            @Override
            public String toString() {
               return "loginToPeerService task:"
                     + peerService.getServiceUrl();
            }
         };

         // The future is not kept; completion is tracked only through the latch.
         EXECUTOR.submit(worker);
      }

      _logger.info("Peer vc servers for " + startUpVcService.getServiceUrl()
            + ":\n" + peerServices);

      try {
         // On timeout, logins still running continue in the background; an interrupt is logged and
         // this method carries on to clear the credentials.
         if (workerDoneSignal.await(2, TimeUnit.MINUTES)) {
            _logger.info("Login to peer vc servers completed successfully - " +
                  startUpVcService.getServiceUrl());
         } else {
            _logger.info("Timed out while waiting to login to the peer VC servers. " +
                  "Will proceed anyway. (" +
                  startUpVcService.getServiceUrl() + ")");
         }
      } catch(InterruptedException ex) {
         _logger.error("Error when logging in to the peer servers", ex);
      }

      // Clear the credentials once the services have been logged in.
      _loginSpec.userName = null;
      _loginSpec.password = null;
   }

   /**
    * A null endpoint throws a localized exception; otherwise the peer spec is built and the
    * service created, with the disabled-version retry.
    */
   private VcServiceImpl createPeerService(LoginSpec loginSpec,
         ServiceEndpointEx endPoint,
         ServiceEndpointEx[] endPoints,
         VcServiceImpl.NotAuthenticatedCallback notAuthenticatedCb,
         VcSessionListenerRegistry vcSessionListenerRegistry) throws Exception {

      VcServiceImpl vc = null;
      if (endPoint != null) {
         _logger.info("Creating peer vc service - " + endPoint.url);
         
         // Builds the peer's spec from the startup spec, with the endpoint's URL and SSL
         // thumbprint.
         LoginSpec peerLoginSpec = createLoginSpec(loginSpec, endPoint, endPoints);
         vc = createVcService(peerLoginSpec, notAuthenticatedCb, vcSessionListenerRegistry);
         _logger.info("Peer vc service created successfully - " + endPoint.url);
      } else {
         throw new Exception(I18nUtil.getLocalizedString("error.nullEndpoint"));
      }
      return vc;
   }
   
   /**
    * Copies the credentials, locale, token and private key, and takes the URL, thumbprint and full
    * endpoint array for the peer.
    */
   private LoginSpec createLoginSpec(
         LoginSpec sourceLoginSpec, ServiceEndpointEx endPoint,
         ServiceEndpointEx[] endPoints) {

      LoginSpec newLoginSpec = new LoginSpec();

      newLoginSpec.userName = sourceLoginSpec.userName;
      newLoginSpec.password = sourceLoginSpec.password;
      newLoginSpec.base64SspiToken = sourceLoginSpec.base64SspiToken;
      newLoginSpec.locale = sourceLoginSpec.locale;
      newLoginSpec.token = sourceLoginSpec.token; 
      newLoginSpec.privateKey = sourceLoginSpec.privateKey;
      newLoginSpec.serviceUrl = endPoint.url;
      newLoginSpec.thumbprint = endPoint.sslThumbprint;
      newLoginSpec.endpoints = endPoints;

      // When the source spec uses the newest version, peers use it too; otherwise each peer's
      // version is worked out from its URL, SSL provider, thumbprint and version string.
      if (versions.VIM_VERSION_NEWEST.equals(sourceLoginSpec.vmodlVersion)) {
         newLoginSpec.vmodlVersion = sourceLoginSpec.vmodlVersion;
      } else {
         // otherwise determine the VMODL version from the endpoint
         String vcVersionString = endPoint.getVersion();
         String serviceUrl = endPoint.getUrl();
         String vcGuid = endPoint.getVcGuid();

         Class<?> vmodlVersion = VcServiceUtil.determineGreatestKnownStableInternalVcVmodlVersion(
               serviceUrl, this._sslConfigurationProvider, 
               endPoint.sslThumbprint, vcVersionString);

         // An unknown or too-old version only logs a warning; the spec still receives the value,
         // which may be null, and creation goes on.
         if (vmodlVersion == null) {
            _logger.warn("Failed to determine the VMODL version of VC " +
                  serviceUrl + " (guid:" + vcGuid + ") whose string" +
                  " version is \"" + vcVersionString + "\"");
         } else if (!VcServiceUtil.isOPVcOrLater(vmodlVersion)) {
            _logger.warn("The VC version of VC " +
                   serviceUrl + " is too old (" + vcVersionString +
                   " / " + vmodlVersion.getName() + ") and it's not supported");
         }
         
         newLoginSpec.vmodlVersion = vmodlVersion;
      }

      return newLoginSpec;
   }

   /**
    * Private implementation of the callback to the VcServiceImpl to notify us
    * that it is not authenticated anymore. Automatic retry!
    */
   private static class NotAuthenticatedCallbackImpl implements
         VcServiceImpl.NotAuthenticatedCallback {

      /**
       * The same spec object as the group's, so clearing its credentials after peer login also
       * affects retries.
       */
      private final LoginSpec _loginSpec;
      /**
       * Volatile because the constructor writes it while retry can run on other threads.
       */
      private volatile VcRegistry _vcRegistry;
      private volatile ServiceEndpointEx[] _serviceEndPoints;

      NotAuthenticatedCallbackImpl(LoginSpec loginSpec) {
         _loginSpec = loginSpec;
      }

      @Override
      public boolean retry(VcServiceImpl vcService) {

         VcServiceConnectionInfo svcConnectionInfo = null;
         VcRegistry vcRegistry = this._vcRegistry;
         if (vcRegistry == null) {
            _logger.warn("retry failed because vcRegistry was not set.");
            return false;
         }

         VcServiceImpl startUpVcService = vcRegistry.getStartupVcService();
         if (startUpVcService == null) {
            _logger.warn("retry failed because startupVcService was not set.");
            return false;
         }

         ServiceEndpointEx[] endpoints = this._serviceEndPoints;
         if (endpoints == null) {
            _logger.warn("retry failed because service endpoints were not set.");
            return false;
         }

         // log in to this VC again
         try {
            // Compares by identity with the current startup service, which login may have
            // replaced.
            if (isStartupVcService(vcService, startUpVcService)) {
               svcConnectionInfo = vcService.login();
            } else {
               svcConnectionInfo = loginToPeerService(vcService, startUpVcService,
                     _loginSpec, endpoints);
            }
         } catch (Exception ex) {
            _logger.error("Failed to login", ex);
         }

         return svcConnectionInfo != null && svcConnectionInfo.getConnectionState();
      }

      private static boolean isStartupVcService(
            VcServiceImpl vcService, VcServiceImpl startUpVcService) {
         return startUpVcService == vcService;
      }

   }
   
   /**
    * Holds services in two tiers: a fixed initial map from the constructor, and a map of futures
    * added on demand by getManagedObject, guarded by synchronizing on that map.
    */
   private static class VcRegistry {
      private final Map<String, VcServiceImpl> _initialServiceByServiceGuid;
      private final
      Map<String, FutureTask<VcServiceImpl>> _dynamicServiceByServiceGuid =
      new HashMap<String, FutureTask<VcServiceImpl>>();
      /**
       * Volatile because login can replace it while other threads read it.
       */
      private volatile VcServiceImpl _startUpVcService;
      /**
       * Guarded by the dynamic map's monitor; only shutdown sets it to false.
       */
      private boolean _acceptNewServices = true;

      VcRegistry(Map<String, VcServiceImpl> artifactsByUuid) {
         assert artifactsByUuid != null;
         _initialServiceByServiceGuid =
               Collections.unmodifiableMap(artifactsByUuid);
      }

      /**
       * Returns a live, unmodifiable view of the initial services.
       */
      Collection<VcServiceImpl> getInitialVcServices() {
         return _initialServiceByServiceGuid.values();
      }

      /**
       * Copies the dynamic tasks under the lock but waits on them outside it, so a slow creation
       * does not block other registry calls; failed or null results are left out.
       */
      List<VcServiceImpl> getVcServices() {
         List<VcServiceImpl> svcImpls =
               new ArrayList<VcServiceImpl>(_initialServiceByServiceGuid.values());
         VcServiceImpl svcImpl = null;
         List<FutureTask<VcServiceImpl>> svcFutureArtifacts = null;
         synchronized (_dynamicServiceByServiceGuid) {
            svcFutureArtifacts =
                  new ArrayList<FutureTask<VcServiceImpl>>(
                        _dynamicServiceByServiceGuid.values());
         }

         for (FutureTask<VcServiceImpl> svcFutureArtifact : svcFutureArtifacts) {
            svcImpl = getService(svcFutureArtifact);
            if (svcImpl != null) {
               svcImpls.add(svcImpl);
            }
         }

         return svcImpls;
      }

      /**
       * An initial service wins over a dynamic one with the same GUID.
       */
      VcServiceImpl getVcService(String uuid) {
         VcServiceImpl service = _initialServiceByServiceGuid.get(uuid);
         if (service != null) {
            return service;
         }

         FutureTask<VcServiceImpl> dynamicTask = null;
         synchronized (_dynamicServiceByServiceGuid) {
            dynamicTask = _dynamicServiceByServiceGuid.get(uuid);
         }

         return getService(dynamicTask);
      }

      /**
       * The check and the put happen together under the lock. Concurrent callers for the same GUID
       * therefore get the first task and wait on its get until it has run.
       */
      FutureTask<VcServiceImpl> addVcService(String uuid,
                                             FutureTask<VcServiceImpl> newTask) {
         synchronized (_dynamicServiceByServiceGuid) {
            if (!_acceptNewServices) {
               return null;
            }
            FutureTask<VcServiceImpl> oldTask =
                  _dynamicServiceByServiceGuid.get(uuid);
            if (oldTask != null) {
               return oldTask;
            }
            _dynamicServiceByServiceGuid.put(uuid, newTask);
         }
         // Runs the creation on the calling thread outside the lock, so lookups of other GUIDs are
         // not blocked meanwhile.
         newTask.run();

         return newTask;
      }

      void setStartupVcService(VcServiceImpl vcService) {
         _startUpVcService = vcService;
      }

      VcServiceImpl getStartupVcService() {
         return _startUpVcService;
      }

      /**
       * Only stops new additions; existing dynamic entries remain and are still returned by
       * getVcServices.
       */
      void shutdown() {
         synchronized (_dynamicServiceByServiceGuid) {
            _acceptNewServices = false;
         }
      }

      private static VcServiceImpl getService(
            FutureTask<VcServiceImpl> serviceTask) {
         if (serviceTask == null) {
            return null;
         }

         try {
            // Waits with no timeout; any exception is logged through its toString and the method
            // returns null.
            return serviceTask.get();
         } catch (Exception ex) {
            _logger.error("Error while getting vc service from future." + ex.toString());
         }

         return null;
      }
   };
}
