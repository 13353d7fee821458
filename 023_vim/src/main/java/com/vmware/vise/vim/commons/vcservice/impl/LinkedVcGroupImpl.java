/*
 * Manages a group of linked vc services that share one login spec. The constructor builds a
 * startup service from the spec and reads its service endpoints. It then builds a service for
 * every other VC endpoint on a thread pool and stores them all in a registry keyed by service
 * guid. login() logs into the startup service, then into the peers in parallel, and promotes a
 * connected peer to startup if the original login failed. Services for guids not seen at
 * construction are created lazily in getManagedObject through a FutureTask that the registry runs
 * once per guid. An atomic status moves from NOT_AUTHENTICATED through AUTHENTICATING to LOGGED_IN
 * and then LOGGED_OUT, and logout also stops the registry from accepting new services.
 */
package com.vmware.vise.vim.commons.vcservice.impl;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.version.internal.version8;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.VcSessionListener;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.PeerVcConnectionError;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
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
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation for {@link LinkedVcGroup} interface
 */
public class LinkedVcGroupImpl implements LinkedVcGroup {

   // Possible authentication states for this linked vc group.
   private static final Integer NOT_AUTHENTICATED = 0;
   private static final Integer AUTHENTICATING = 1;
   private static final Integer LOGGED_IN = 2;
   /**
    * LOGGED_OUT is terminal: login only starts from NOT_AUTHENTICATED and logout only from
    * LOGGED_IN, so a group cannot log in again after logout.
    */
   private static final Integer LOGGED_OUT = 3;

   /**
    * Substring searched for in the message of a RuntimeException thrown by the VcServiceImpl
    * constructor; when present, createVcService retries with the fixed version8 vmodl version.
    */
   private static final String VMODL_VERSION_ERROR = "Disabled version URI";

   /**
    * Endpoints reported by the startup service. An empty array marks a host client, and the same
    * array is handed to the retry callback and to ticket logins to look up endpoint keys.
    */
   private final ServiceEndpointEx[] _serviceEndPoints;
   private final LoginSpec _loginSpec;
   private final boolean _isHostClient;
   /**
    * Shared by every service this group creates. Its registry and endpoint fields are filled in
    * only at the end of the constructor, so a retry before then returns false.
    */
   private final NotAuthenticatedCallbackImpl _notAuthenticatedCb;
   private final VcRegistry _vcRegistry;
   private final VcSessionListenerRegistry _vcSessionListenerRegistry;
   /**
    * Holds one of the four status constants. The Integer constants unbox to int for compareAndSet
    * and for the comparison in getManagedObject, so transitions compare by value.
    */
   private final AtomicInteger _authStatus = new AtomicInteger(NOT_AUTHENTICATED);

   private static final Log _logger = LogFactory.getLog(LinkedVcGroupImpl.class);

   /**
    * Instantiates a LinkedVcGroupImpl.
    *
    * @param loginSpec
    *   the login spec needed to login to each vc service in this
    *   linked vc group.
    *
    * @throws Exception
    *   Exception encountered while creating the linked vc group.
    */
   public LinkedVcGroupImpl(LoginSpec loginSpec) throws Exception {
      ValidationUtil.paramsNotNull(loginSpec);

      // Collects the startup service and the peers before the registry is built, because the
      // registry wraps this map as unmodifiable.
      Map<String, VcServiceImpl> initialServiceByServiceGuid = new HashMap<>();
      _vcSessionListenerRegistry = new VcSessionListenerRegistry();

      _loginSpec = loginSpec;
      _notAuthenticatedCb = new NotAuthenticatedCallbackImpl(_loginSpec);
      // Built first because its endpoint list tells which peers exist.
      VcServiceImpl startUpVcService = createVcService(_loginSpec, _notAuthenticatedCb,
            _vcSessionListenerRegistry);
      _serviceEndPoints = startUpVcService.getServiceEndPoints();
      // No endpoints means a host client; getVcService and getManagedObject then send everything
      // to the startup service.
      _isHostClient = _serviceEndPoints.length == 0 ? true : false;

      // Entries are keyed by guid. fetchPeerServers skips the startup guid, so the startup entry
      // is never overwritten by a peer.
      initialServiceByServiceGuid.put(startUpVcService.getServiceGuid(),
            startUpVcService);

      // create peer vc objects
      for (VcServiceImpl svc : fetchPeerServers(_serviceEndPoints,
            startUpVcService, _loginSpec, _notAuthenticatedCb, _vcSessionListenerRegistry)) {
         initialServiceByServiceGuid.put(svc.getServiceGuid(), svc);
      }

      _vcRegistry = new VcRegistry(initialServiceByServiceGuid);
      _vcRegistry.setStartupVcService(startUpVcService);
      // Wired only now because the registry needs the complete map; until this point the
      // callback's null checks make retry return false.
      _notAuthenticatedCb._vcRegistry = _vcRegistry;
      _notAuthenticatedCb._serviceEndPoints = _serviceEndPoints;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vise.vim.commons.vcservice.LinkedVcGroup#login()
    */
   @Override
   public void login() throws Exception {

      // Only the first caller coming from NOT_AUTHENTICATED proceeds. Later or concurrent calls,
      // and calls after logout, just log a warning and return.
      if (!_authStatus.compareAndSet(NOT_AUTHENTICATED, AUTHENTICATING)) {
         // We're already been logged in or in the process of logging in
         // Return w/o changing the login status
         _logger.warn("invoked login more than once");
         return;
      }

      VcServiceImpl startUpVcService = _vcRegistry.getStartupVcService();
      if (startUpVcService == null) {
         throw new IllegalStateException(MixedUtil
               .getLocalizedString("linkedVcGroup.notInitialized"));
      }

      // Kept so that, if no initial service ends up connected, the caller sees the startup
      // service's own failure.
      Exception failedStartupLoginEx = null;
      boolean startUpLoginSucceeded = false;
      _logger.info("Logging into start up VC: " + startUpVcService.getServiceUrl());
      try {
         startUpVcService.login();
         startUpLoginSucceeded = true;
         _logger.info("Login successful to start up VC: " + startUpVcService.getServiceUrl());
      } catch (Exception ex) {
         _logger.warn("Login to the startup vc failed, we are now attempting login to other peer servers.");
         failedStartupLoginEx = ex;
      }

      // Try to login to the other servers
      loginToPeerServers(startUpVcService);

      // Peer logins run even when the startup login failed, because a peer that logged in directly
      // can take over as startup. For example, if startup A fails while peers B and C connect,
      // whichever of B or C comes first in the map's iteration order becomes the startup service.
      if (!startUpLoginSucceeded) {
         // The start up login failed: make the first connected vc service
         //    the start up VC instead.
         for (VcService vcService : _vcRegistry.getInitialVcServices()) {
            VcServiceConnectionInfo connectionInfo = vcService.getConnectionInfo();
            if (connectionInfo.getConnectionState()) {
               _vcRegistry.setStartupVcService((VcServiceImpl) vcService);
               startUpLoginSucceeded = true;
               break;
            }
         }
      }

      // The status moves to LOGGED_IN only when some initial service is connected; otherwise the
      // startup failure is rethrown.
      if (startUpLoginSucceeded) {
         // Update the login status
         if (!_authStatus.compareAndSet(AUTHENTICATING, LOGGED_IN)) {
            throw new IllegalStateException("failure to update login status.");
         }
      } else {
         // Non-null here, since reaching this branch means the startup login threw and no other
         // initial service was connected.
         throw failedStartupLoginEx;
      }
   }

   @Override
   public boolean supportsLoginByToken() {
      // Answers for whichever service is startup now, which login may have replaced.
      VcServiceImpl startupVcService = _vcRegistry.getStartupVcService();
      return startupVcService.supportsLoginByToken();
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.vmware.vise.vim.commons.vcservice.LinkedVcGroup#logout()
    */
   @Override
   public void logout() {
      // Only a LOGGED_IN group logs out; the compare-and-set turns a second or concurrent logout
      // into a logged no-op.
      if (!_authStatus.compareAndSet(LOGGED_IN, LOGGED_OUT)) {
         _logger.warn("Not logged in to this vc group");
         return;
      }
      _vcRegistry.shutdown();
      // we have irreversibly marked the registry. No new vc objects will be entered
      //    in the registry after this point.

      for (VcServiceImpl vcService : _vcRegistry.getVcServices()) {
         // Covers both initial and lazily created services. Lazy ones still being built are waited
         // for by getVcServices.
         try {
            vcService.logout();
         } catch (Exception ex) {
            // we catch all exceptions because one vcservice failing to logout while the
            // others log out will leave the group in an incoherent state.
            _logger.error(ex);
         }
      }
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.vmware.vise.vim.commons.vcservice.LinkedVcGroup#getVcServices()
    */
   @Override
   public Collection<VcService> getVcServices() {
      // Keeps only services whose connection info reports the error code "noError". Resolving a
      // lazily created service waits for its creation task to finish.
      Collection<VcService> services = new ArrayList<>();
      for (VcServiceImpl impl : _vcRegistry.getVcServices()) {
         String errorCode = impl.getConnectionInfo().getErrorCode();
         if ("noError".equals(errorCode)) {
            services.add(impl);
         }
      }
      return services;
   }

   @Override
   public VcService getVcService(String serviceGuid) {
      // A host client has only the startup service, so the guid is ignored.
      if (_isHostClient) {
         return _vcRegistry.getStartupVcService();
      }
      // May block while a lazily created service for this guid is still being built and logged in.
      // Returns null for unknown guids and for failed creations.
      return _vcRegistry.getVcService(serviceGuid);
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vise.vim.commons.vcservice.LinkedVcGroup#
    * getStartUpVcService()
    */
   @Override
   public VcService getStartUpVcService() {
      return _vcRegistry.getStartupVcService();
   }

   /* (non-Javadoc)
    * @see com.vmware.vise.vim.commons.vcservice.LinkedVcGroup#
    *    getServiceEndPoints()
    */
   @Override
   public ServiceEndpointEx[] getServiceEndPoints() {
      // Returns a copy of the array, but the endpoint objects inside are shared with this group.
      return Arrays.copyOf(_serviceEndPoints, _serviceEndPoints.length);
   }

   @Override
   public ServiceEndpointEx getServiceEndpoint(String serviceGuid, ServiceDirectory.ServiceProtocol
         protocol) {
      // Compares the protocol enum's name with the endpoint's protocol string and returns the
      // first match, or null if none matches.
      for (ServiceEndpointEx endPoint : _serviceEndPoints) {
         if (endPoint.instanceUuid.equals(serviceGuid) &&
               endPoint.protocol.equals(protocol.name())) {
            return endPoint;
         }
      }
      return null;
   }

   /**
    * Private overload matching on endpoint type instead of protocol. It is used to find the VC
    * endpoint for a lazily created service.
    */
   private ServiceDirectory.ServiceEndpoint getServiceEndpoint(String serviceGuid, ServiceEndpointType type) {
      for (ServiceEndpointEx endPoint : _serviceEndPoints) {
         if (endPoint.instanceUuid.equals(serviceGuid) &&
               endPoint.getServiceEndpointType() == type) {
            return endPoint;
         }
      }
      return null;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.vmware.vise.vim.commons.vcservice.LinkedVcGroup#getManagedObject
    * (com.vmware.vim.binding.vmodl.ManagedObjectReference)
    */
   @Override
   public ManagedObject getManagedObject(ManagedObjectReference objRef) throws Exception {

      // An invalid reference is rejected before the login check, so it fails even on a group that
      // is not logged in.
      if (objRef == null || StringUtil.isNullOrEmpty(objRef.getValue())) {
         throw new IllegalArgumentException(
               MixedUtil.getLocalizedString("error.invalidMoref"));
      }

      // Returns null instead of throwing when the group is not logged in, which includes after
      // logout.
      if (LOGGED_IN != _authStatus.get()) {
         _logger.warn("Linked vc group not logged in");
         return null;
      }

      VcServiceImpl startUpVcService = _vcRegistry.getStartupVcService();
      // Host clients skip the server guid check, because every reference goes to the single
      // startup service.
      if (_isHostClient) {
         return startUpVcService.getManagedObject(objRef);
      }

      // In a linked group the server guid picks the vc service that owns the object, so it is
      // required.
      if (StringUtil.isNullOrEmpty(objRef.getServerGuid())) {
         throw new IllegalArgumentException(
               MixedUtil.getLocalizedString("error.invalidMoref"));
      }

      // objRef has valid server guid
      String vcInstanceUuid = objRef.getServerGuid();
      VcServiceImpl vcService = _vcRegistry.getVcService(vcInstanceUuid);
      if (vcService == null) {
         // this is the first time we need this vc service. Create, login and
         //    register it with the vcregistry
         ServiceDirectory.ServiceEndpoint endPoint = getServiceEndpoint(vcInstanceUuid, ServiceEndpointType.VC);
         // A guid with no VC endpoint in the startup service's list is treated as an invalid
         // reference, not as a connection failure.
         if (endPoint == null) {
            throw new IllegalArgumentException(
                  MixedUtil.getLocalizedString("error.invalidMoref"));
         }
         Callable<VcServiceImpl> initVcTask = getInitializeVcTask(startUpVcService,
               _serviceEndPoints, endPoint, _loginSpec, _notAuthenticatedCb,
               _vcSessionListenerRegistry);
         // Wrapped in a FutureTask so concurrent callers for the same guid share one creation and
         // login. addVcService either runs this task or hands back the one already registered.
         FutureTask<VcServiceImpl> initVcFutureTask = new FutureTask<>(initVcTask);
         FutureTask<VcServiceImpl> prev = _vcRegistry.addVcService(vcInstanceUuid,
               initVcFutureTask);
         // Null only when the registry has been shut down by logout.
         if (prev == null) {
            // prev == null because this linked group has invoked logout.
            _logger.warn("Linked vc group already logged out. Can't create new Vc");
            return null;
         }
         // prev is either this task, already run inside addVcService, or another caller's task,
         // and then get waits for it. A null result means the service could not be created. A
         // service that was created but failed to log in is still returned and is logged in again
         // by the check below.
         vcService = prev.get();
         if (vcService == null) {
            throw new PeerVcConnectionError(endPoint.getUrl(), null);
         }
      }

      // This check also catches a lazily created service whose login failed inside its task; a
      // failure here propagates to the caller.
      if (!vcService.getConnectionInfo().getConnectionState()) {
         // we're here if a vc service was already registered with the registry
         //    but is not logged in, so log in to it again.
         loginToPeerService(vcService, startUpVcService, _loginSpec, _serviceEndPoints);
      }

      return vcService.getManagedObject(objRef);
   }

   @Override
   public boolean isHostClient() {
      return _isHostClient;
   }

   @Override
   public void addVcSessionListener(VcSessionListener vcSessionListener) {
      ValidationUtil.paramsNotNull(vcSessionListener);
      // Goes into the one listener registry that is passed to every vc service this group creates.
      _vcSessionListenerRegistry.addListener(vcSessionListener);
   }

   @Override
   public boolean removeVcSessionListener(VcSessionListener vcSessionListener) {
      ValidationUtil.paramsNotNull(vcSessionListener);
      return _vcSessionListenerRegistry.removeListener(vcSessionListener);
   }

   /**
    * Builds the create-and-login work for a lazily added service. The asserts run only when
    * assertions are enabled.
    */
   private Callable<VcServiceImpl> getInitializeVcTask(
         final VcServiceImpl startUpVcService,
         final ServiceEndpointEx[] serviceEndPoints,
         final ServiceDirectory.ServiceEndpoint endPoint,
         final LoginSpec loginSpec,
         final NotAuthenticatedCallbackImpl notAuthenticatedCb,
         final VcSessionListenerRegistry vcSessionListenerRegistry) {
      assert startUpVcService != null;
      assert serviceEndPoints != null;
      assert endPoint != null;
      assert loginSpec != null;
      assert notAuthenticatedCb != null;
      assert vcSessionListenerRegistry != null;

      // Exceptions from creation or login are logged, not thrown. The task therefore returns null
      // when creation failed, and an unconnected service when only the login failed.
      return new Callable<VcServiceImpl>() {
         @Override
         public VcServiceImpl call() {
            VcServiceImpl vcService = null;
            try {
               vcService = createPeerService(
                     loginSpec, endPoint, notAuthenticatedCb,
                     vcSessionListenerRegistry);
               loginToPeerService(vcService, startUpVcService, loginSpec,
                  serviceEndPoints);
            } catch (Exception ex) {
               _logger.error("Failed to connect to peer vCenter server - " + endPoint.url, ex);
            }
            return vcService;
         }
      };
   }

   /**
    * Uses a session ticket from the startup service when neither service supports login by token
    * and the startup service is connected, or whenever the spec carries a clone session ticket.
    * Otherwise the peer logs in with its own spec. For example, two services without login by
    * token and a logged-in startup take the ticket path, while a token-capable peer logs in
    * directly.
    */
   private static VcServiceConnectionInfo loginToPeerService(
         VcServiceImpl vcService,
         VcServiceImpl startUpVcService,
         LoginSpec loginSpec,
         ServiceEndpointEx[] serviceEndPoints) throws Exception {

      if ((supportsLoginByTicket(vcService, startUpVcService) && startUpVcService
          .getConnectionInfo().getConnectionState())
          || loginSpec.cloneSessionTicket != null) {
         return loginToPeerServiceByTicket(vcService, startUpVcService,
               serviceEndPoints);
      } else {
         return vcService.login();
      }
   }

   /**
    * True only when neither service supports login by token.
    */
   private static boolean supportsLoginByTicket(VcServiceImpl vcService,
         VcServiceImpl startUpVcService) {
      // ticket is only supported for vmodl versions that have not yet acquired
      // loginbytoken operation
      return !startUpVcService.supportsLoginByToken()
            && !vcService.supportsLoginByToken();
   }

   /**
    * Fetches the startup service's session manager and asks it for a ticket for the peer's
    * endpoint key. It then logs the peer in with that ticket.
    */
   private static VcServiceConnectionInfo loginToPeerServiceByTicket (
         VcServiceImpl vcService,
         VcServiceImpl startUpVcService,
         ServiceEndpointEx[] serviceEndPoints)
         throws Exception {

      SessionManager sessionManager = (SessionManager) startUpVcService
            .getManagedObject(startUpVcService.getServiceInstanceContent()
                  .getSessionManager());
      String vcGuid = vcService.getServiceGuid();
      // Null when the guid has no VC endpoint in the list; that null is passed to
      // acquireSessionTicket as it is.
      String endPointKey = getServiceKey(vcGuid, serviceEndPoints);

      _logger.debug("Calling sessionManager.acquireSessionTicket on " +
          "server - " + vcService.getServiceUrl());
      String sessionTicket = sessionManager.acquireSessionTicket(endPointKey);
      _logger.debug("sessionManager.acquireSessionTicket call complete " +
          "on server - " + vcService.getServiceUrl());

      return vcService.loginBySessionTicket(sessionTicket);
   }

   /**
    * Returns the key of the first VC-type endpoint whose instance uuid matches, or null.
    */
   private static String getServiceKey(String serviceGuid, ServiceEndpointEx[] serviceEndPoints) {
      for (ServiceEndpointEx endPoint : serviceEndPoints) {
         if (endPoint.getServiceEndpointType() == ServiceEndpointType.VC &&
               endPoint.instanceUuid.equals(serviceGuid)) {
            return endPoint.getKey();
         }
      }
      return null;
   }

   /**
    * Creates a vc service on the shared thread pool for every VC endpoint other than the startup
    * one, and waits for all of them. The latch starts at the endpoint count. It is counted down
    * once per endpoint, either inline for skipped endpoints or in the worker's finally block, so
    * await returns only when every endpoint is accounted for. For example, endpoints of startup
    * VC, another VC and a non-VC type give two inline countdowns and one from a worker.
    */
   private List<VcServiceImpl> fetchPeerServers(
         final ServiceEndpointEx[] serviceEndPoints,
         final VcServiceImpl startUpVcService,
         final LoginSpec loginSpec,
         final VcServiceImpl.NotAuthenticatedCallback notAuthenticatedCb,
         final VcSessionListenerRegistry vcSessionListenerRegistry)
         throws Exception {

      // we only fetch the vc servers apart from the start up vcService
      _logger.info("Processing peer vc servers - " + startUpVcService.getServiceUrl());

      String startVcGuid = startUpVcService.getServiceGuid();
      // Synchronized because workers on pool threads add to it concurrently.
      final List<VcServiceImpl> peerServices = Collections
            .synchronizedList(new ArrayList<VcServiceImpl>());
      final CountDownLatch workerDone = new CountDownLatch(serviceEndPoints.length);

      for (int i = 0; i < serviceEndPoints.length; i++) {
         final ServiceEndpointEx endPoint = serviceEndPoints[i];

         // we don't process start up vc
         if (endPoint.getServiceEndpointType() != ServiceEndpointType.VC ||
               endPoint.getInstanceUuid().equals(startVcGuid)) {
            workerDone.countDown();
            continue;
         }

         // Captured on the calling thread and installed in the worker so it runs with the caller's
         // thread context. It is cleared in finally so the pooled thread does not keep it.
         final SessionUtil.ThreadContext threadContext = SessionUtil
               .getThreadContext();
         Runnable peerTask = new Runnable() {
            @Override
            public void run() {
               try {
                  SessionUtil.setThreadContext(threadContext);
                  VcServiceImpl peerService = createPeerService(
                        loginSpec, endPoint, notAuthenticatedCb,
                        vcSessionListenerRegistry);
                  // set the peer service independent of its logged in
                  // status
                  peerServices.add(peerService);
               } catch (Exception ex) {
                  _logger.error("Failed to connect to peer vCenter server - "
                         + endPoint.url, ex);
               } finally {
                  workerDone.countDown();
                  SessionUtil.setThreadContext(null);
               }
            }
         };
         VcServiceImpl.threadPool.submit(peerTask);
      }

      workerDone.await();
      _logger.info("Peer vc servers processed successfully - " + startUpVcService.getServiceUrl());

      List<VcServiceImpl> result = new ArrayList<>();
      // Copied under the list's own lock so the snapshot taken from pool-thread additions is
      // consistent.
      synchronized (peerServices) {
         result.addAll(peerServices);
      }
      return result;
   }

   /**
    * Logs into every initial service except the startup one in parallel and waits for all
    * attempts. Failures are logged per service and never thrown.
    */
   private void loginToPeerServers(
         final VcServiceImpl startUpVcService) {

      // A single endpoint means there are no peers. This early return also skips the credential
      // clearing at the end of the method.
      if (_serviceEndPoints.length == 1) {
         _logger.info("This is not a linked vc setup");
         return; // only vc server exists. Nothing to do.
      }

      _logger.info("Login to peer vc servers - " + startUpVcService.getServiceUrl());

      Collection<VcServiceImpl> vcServices = _vcRegistry.getInitialVcServices();
      // One less than the service count, because the startup service is in the initial map but
      // gets no task. For example, three initial services give a latch of 2. A host client has one
      // service, so the latch starts at 0 and await returns at once.
      final CountDownLatch workerDone = new CountDownLatch(vcServices.size() - 1);

      final List<String> peerUrls = new LinkedList<>();
      for (final VcServiceImpl peerService : vcServices) {
         if (peerService == null) {
            _logger.warn("A null peerService encountered. Ignoring it.");
            continue;
         }
         // the start up vc is logged in separately
         if (peerService == startUpVcService) {
            continue;
         }

         peerUrls.add(peerService.getServiceUrl());
         final SessionUtil.ThreadContext threadContext = SessionUtil.getThreadContext();
         Callable<Object> loginTask = new Callable<Object>() {
            @Override
            public Object call() {
               try {
                  SessionUtil.setThreadContext(threadContext);

                  // login unconditionally
                  loginToPeerService(peerService, startUpVcService, _loginSpec, _serviceEndPoints);

               } catch (Exception ex) {
                  _logger.error("Failed to login to peer vCenter server - "
                        + peerService.getServiceUrl(), ex);
               } finally {
                  workerDone.countDown();
                  SessionUtil.setThreadContext(null);
               }
               return null;
            }
         };
         VcServiceImpl.threadPool.submit(loginTask);
      }

      _logger.info("Peer vc servers for " + startUpVcService.getServiceUrl() + ":\n" + peerUrls);

      // An interrupt ends the wait early and is only logged, after which the method goes on to
      // clear the credentials.
      try {
         workerDone.await();
         _logger.info("Login to peer vc servers completed successfully - " + startUpVcService.getServiceUrl());
      } catch (InterruptedException ex) {
         _logger.error("Error when logging in to the peer servers", ex);
      }

      // clean up the user name and password fields from login spec now.
      _loginSpec.userName =  null;
      // Peer specs built earlier by createLoginSpec hold their own references to these values, so
      // clearing them here does not reach those peers. Peers created lazily after this point copy
      // the null credentials.
      _loginSpec.password = null;
   }

   /**
    * Builds a service for one endpoint from a copy of the given spec pointed at that endpoint's
    * url and thumbprint; logging in is left to the caller.
    */
   private static VcServiceImpl createPeerService(
         LoginSpec ls,
         ServiceDirectory.ServiceEndpoint endPoint,
         VcServiceImpl.NotAuthenticatedCallback notAuthenticatedCb,
         VcSessionListenerRegistry vcSessionListenerRegistry) throws Exception {
      // A null endpoint is rejected with a checked exception, which the callers here log and
      // absorb.
      if (endPoint == null) {
         throw new Exception(MixedUtil
            .getLocalizedString("error.nullEndpoint"));
      }

      _logger.info("Creating peer vc service - " + endPoint.url);

      LoginSpec loginSpec = createLoginSpec(ls, endPoint);
      VcServiceImpl vcService = createVcService(loginSpec, notAuthenticatedCb,
            vcSessionListenerRegistry);

      _logger.info("Peer vc service created successfully - " + endPoint.url);
      return vcService;
   }

   private static LoginSpec createLoginSpec(LoginSpec origLoginSpec,
         ServiceDirectory.ServiceEndpoint endPoint) {
      // Fields not copied below, such as vmodlVersion and cloneSessionTicket, keep the new
      // LoginSpec's defaults instead of the original's values.
      LoginSpec loginSpec = new LoginSpec();

      // mirror the properties of the original login spec except url and thumbprint
      loginSpec.userName = origLoginSpec.userName;
      loginSpec.password = origLoginSpec.password;
      loginSpec.base64SspiToken = origLoginSpec.base64SspiToken;
      loginSpec.locale = origLoginSpec.locale;
      loginSpec.token = origLoginSpec.token;
      loginSpec.privateKey = origLoginSpec.privateKey;
      loginSpec.serviceDirectory = origLoginSpec.serviceDirectory;

      // change url and thumbprint
      loginSpec.serviceUrl = endPoint.url;
      loginSpec.thumbprint = endPoint.sslThumbprint;
      return loginSpec;
   }

   /**
    * Constructs the service and retries with version8 when the constructor's RuntimeException
    * message contains the disabled-version text. It rebuilds with no fixed version when the result
    * uses the minimum vmodl version yet supports login by token. Both fallbacks write vmodlVersion
    * into the caller's spec, so the change stays in that LoginSpec.
    */
   private static VcServiceImpl createVcService(LoginSpec loginSpec,
         VcServiceImpl.NotAuthenticatedCallback notAuthenticatedCb,
         VcSessionListenerRegistry vcSessionListenerRegistry) throws Exception {
      VcServiceImpl vcService = null;
      try {
         vcService = new VcServiceImpl(loginSpec, notAuthenticatedCb,
               vcSessionListenerRegistry);
      } catch (RuntimeException ex) {
         String errStr = ex.getMessage();
         // Any other runtime failure, including one with no message, is rethrown unchanged.
         if (StringUtil.isNullOrEmpty(errStr) || !errStr.contains(VMODL_VERSION_ERROR)) {
            throw ex;
         }
         // the version URI is disabled: fall back to the static vmodl version
         loginSpec.vmodlVersion = version8.class;
         vcService = new VcServiceImpl(loginSpec, notAuthenticatedCb,
               vcSessionListenerRegistry);
      }

      // Versions are compared by simple class name against MN_VMODL_VERSION.
      String vcServiceVersion = vcService.getVmodlVersion().getSimpleName();

      // If the vc service supports loginByToken but was created with the
      // minimum vmodl version, reconstruct it without a fixed vmodl version.
      boolean isStartUpVcSessionBased =
            VcServiceImpl.MN_VMODL_VERSION.getSimpleName().equals(vcServiceVersion);
      // For example, a service built on the minimum version that reports login-by-token support is
      // constructed a second time with vmodlVersion null, and that second instance is returned.
      if (vcService.supportsLoginByToken() &&
            isStartUpVcSessionBased) {
         loginSpec.vmodlVersion = null;
         vcService = new VcServiceImpl(loginSpec, notAuthenticatedCb,
               vcSessionListenerRegistry);
      }
      return vcService;
   }

   /**
    * Logs a service in again when it reports that it is not authenticated. The startup service
    * logs in with its own spec, and any other service goes through loginToPeerService, possibly by
    * ticket. Returns true only if the new login leaves the service connected; exceptions are
    * logged and give false.
    */
   private static class NotAuthenticatedCallbackImpl implements
         VcServiceImpl.NotAuthenticatedCallback {
      private final LoginSpec _loginSpec;
      /**
       * Volatile because the group's constructor sets these after this object is built, and retry
       * may read them from another thread.
       */
      private volatile VcRegistry _vcRegistry;
      private volatile ServiceEndpointEx[] _serviceEndPoints;

      NotAuthenticatedCallbackImpl(LoginSpec loginSpec) {
         _loginSpec = loginSpec;
      }

      @Override
      public boolean retry(VcServiceImpl vcSvc) {
         VcServiceConnectionInfo info = null;
         // Read once into a local so the null check and the later use see the same reference.
         VcRegistry registry = _vcRegistry;
         if (registry == null) {
            _logger.warn("retry failed because vcRegistry was not set.");
            return false;
         }

         VcServiceImpl startUpVcService = registry
               .getStartupVcService();
         if (startUpVcService == null) {
            _logger.warn("retry failed because startupVcService was not set.");
            return false;
         }

         ServiceEndpointEx[] serviceEndPoints = _serviceEndPoints;
         if (serviceEndPoints == null) {
            _logger.warn("retry failed because service endpoints were not set.");
            return false;
         }

         try {
            // Identity comparison against whichever service the registry names as startup right
            // now, which login may have changed.
            if (isStartupVcService(vcSvc, startUpVcService)) {
               info = vcSvc.login();
            } else {
               info = loginToPeerService(vcSvc, startUpVcService,
                     _loginSpec, serviceEndPoints);
            }
         } catch (Exception ex) {
            _logger.error(ex);
         }
         return info != null && info.getConnectionState();
      }

      private static boolean isStartupVcService(VcServiceImpl vcSvc,
            VcServiceImpl startUpVcService) {
         return startUpVcService == vcSvc;
      }
   }

   /**
    * Holds the fixed services created with the group plus services created later on demand. The
    * later ones are kept as FutureTasks so each guid is built at most once, and the startup
    * reference can be replaced at any time.
    */
   private static class VcRegistry {

      /**
       * Unmodifiable view of the constructor's map, read without locking.
       */
      private final Map<String, VcServiceImpl> _initialServiceByServiceGuid;

      /**
       * Mapping of vcguid to the future producing the VcServiceImpl object
       * created on demand.
       *
       * This should be accessed under {@link #_dynamicServiceByServiceGuid}
       * lock.
       */
      private final Map<String, FutureTask<VcServiceImpl>> _dynamicServiceByServiceGuid = new HashMap<>();

      /**
       * main start up vc used to login to other servers.
       *
       * The start up VC might not be the one used to log in.
       */
      private volatile VcServiceImpl _startUpVcService;

      /**
       * Cleared on shutdown so that no new vc services are registered after
       * logout. Guarded by the {@link #_dynamicServiceByServiceGuid} lock.
       */
      private boolean _acceptNewServices = true;

      VcRegistry(Map<String, VcServiceImpl> initialVcServiceByServiceGuid) {
         assert initialVcServiceByServiceGuid != null;
         _initialServiceByServiceGuid = Collections
               .unmodifiableMap(initialVcServiceByServiceGuid);
      }

      /**
       * @return the vc services created when the group was instantiated.
       */
      Collection<VcServiceImpl> getInitialVcServices() {
         return _initialServiceByServiceGuid.values();
      }

      /**
       * The dynamic tasks are copied under the lock, then each is resolved outside it, because get
       * may block until a creation finishes. Failed tasks are left out.
       */
      List<VcServiceImpl> getVcServices() {
         List<VcServiceImpl> vcServices = new ArrayList<>(_initialServiceByServiceGuid.values());
         List<FutureTask<VcServiceImpl>> dynamicVcs = null;
         synchronized (_dynamicServiceByServiceGuid) {
            dynamicVcs = new ArrayList<>(_dynamicServiceByServiceGuid.values());
         }
         for (FutureTask<VcServiceImpl> task : dynamicVcs) {
            VcServiceImpl vc = getService(task);
            if (vc != null) {
               vcServices.add(vc);
            }
         }
         return vcServices;
      }

      /**
       * @return null if there is no existing VcServiceImpl object associated
       * with the serviceGuid.
       */
      VcServiceImpl getVcService(String serviceGuid) {
         // An initial service takes precedence over a dynamic one with the same guid.
         VcServiceImpl vcService = _initialServiceByServiceGuid.get(serviceGuid);
         if (vcService != null) {
            return vcService;
         }
         FutureTask<VcServiceImpl> serviceTask;
         synchronized (_dynamicServiceByServiceGuid) {
            serviceTask = _dynamicServiceByServiceGuid.get(serviceGuid);
         }
         return getService(serviceTask);
      }

      /**
       * @return null if vc object creation was denied because logout is invoked.
       * Else returns the FutureTask resolving to the VcSeviceImpl object.
       */
      FutureTask<VcServiceImpl> addVcService(String serviceGuid, FutureTask<VcServiceImpl> vcSvcProducer) {
         // Returns null after shutdown, or returns the task already registered for the guid
         // without running the new one. Otherwise it registers the new task and runs it on the
         // calling thread, and other callers for that guid wait on its result.
         synchronized (_dynamicServiceByServiceGuid) {
            if (!_acceptNewServices) {
               return null;
            }
            FutureTask<VcServiceImpl> currentFuture = _dynamicServiceByServiceGuid.get(serviceGuid);
            if (currentFuture != null) {
               // a producer is already registered for this vc; reuse it
               return currentFuture;
            }
            _dynamicServiceByServiceGuid.put(serviceGuid, vcSvcProducer);
         }
         // Run outside the lock so a slow creation and login does not hold up lookups or additions
         // for other guids.
         vcSvcProducer.run();
         return vcSvcProducer;
      }

      /**
       * Sets the start up VC.
       *
       * Note that the StartUpVC may not be the first one created.
       * This is because the initial login could fail but another one
       * could succeed.
       */
      void setStartupVcService(VcServiceImpl startUpVcService) {
         _startUpVcService = startUpVcService;
      }

      VcServiceImpl getStartupVcService() {
         return _startUpVcService;
      }

      /**
       * Only blocks further additions. Services already registered stay, so getVcServices still
       * returns them for logout.
       */
      void shutdown() {
         synchronized (_dynamicServiceByServiceGuid) {
            _acceptNewServices = false;
         }
      }

      /**
       * Blocks until the task completes. Any failure, including an interruption, is logged and
       * returned as null.
       */
      private static VcServiceImpl getService(FutureTask<VcServiceImpl> serviceFuture) {
         if (serviceFuture == null) {
            return null;
         }
         try {
            return serviceFuture.get(); // this might throw InterruptedException or
                                        // ExecutionException - we handle it below.
         } catch (Exception e) {
            _logger.error("Error while getting vc service from future." + e.toString());
            return null;
         }
      }
   }
}
