package com.vmware.vise.vim.commons.vcservice.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.version.internal.versions;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.ext.AggregationInvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vim.vmomi.core.exception.InternalException;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vim.vmomi.core.types.impl.VmodlVersionImpl;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.OpIdUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.concurrent.BlockingCounter;
import com.vmware.vise.util.concurrent.QueuingCachedThreadPool;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.debug.TimeMonitor;
import com.vmware.vise.util.i18n.LocalizationUtil;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.util.reflection.ReflectionUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.I18nUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.SSPIException;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;
import com.vmware.vise.vim.commons.vmomi.ClientWithSharedHttpConfig;
import com.vmware.vise.vim.commons.vmomi.VmomiClientHelper;
import com.vmware.vise.vim.commons.vmomi.request.DelegatingRequestContextProvider;
import com.vmware.vise.vim.commons.vmomi.request.ManagedObjectContextHandler;
import com.vmware.vise.vim.commons.vmomi.request.OpIdContextHandler;
import com.vmware.vise.vim.commons.vmomi.request.SessionManagerContextHandler;
import com.vmware.vise.vim.commons.vmomi.response.ResultInterceptorImpl;
import com.vmware.vise.vim.commons.vmomi.vc.VcAwareSharedHttpConfigPool;
import com.vmware.vise.vim.commons.vsphere.internal.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NoHttpResponseException;

/**
 * Facade class for accessing a vsphere service.
 */
public class VcServiceImpl implements VcService {

   /*
    * How to react to a not authenticated error depends on the particular
    * client, so this is delegated to a {@link NotAuthenticatedCallback}
    * implementation.
    *
    * Authentication states:
    * Base states - {NOT_AUTHENTICATED, AUTHENTICATED, LOGGED_OUT}
    * Intermediate state - {AUTHENTICATING}

      Here is the regular state transition:
      NOT_AUTHENTICATED -> AUTHENTICATING -> AUTHENTICATED -> LOGGED_OUT
      If authentication fails (runtime or other exception, bad credentials
      etc.):
      NOT_AUTHENTICATED -> AUTHENTICATING -> NOT_AUTHENTICATED
 */

   private static final AtomicInteger SERVICE_ID_GENERATOR = new
         AtomicInteger();

   // We will try to log in this many times before giving up in case NoHttpResponseException
   // occurs during HTTP I/O.
   private static final int MAX_LOGIN_ATTEMPTS = 3;

   private static final Log _logger = LogFactory.getLog(VcServiceImpl.class);
   private static final Log _opIdLogger = LogUtil.getOpIdLogger();

   private static final long CLIENT_TIMEOUT = 5;
   private static enum LoginType { REGULAR, TICKET }

   private static final TimeUnit CLIENT_TIMEOUT_TIME_UNIT = TimeUnit.MINUTES;

   private static final String KEY_LOGIN_COUNT =
         "vsphere.vcService.loginCount";

   // Used to guard the AUTH FSM transitions

   private final Object _lockObject = new Object();

   /**
    * Counts client uses in flight: stub creation, proxy calls and pending async futures. Logout
    * blocks on it until it is empty or the timeout expires.
    */
   private final BlockingCounter _vmomiClientCounter
            = new BlockingCounter();

   /**
    * Holds the context of the last logout, so later rejected calls can log which VC session was
    * closed.
    */
   private final AtomicReference<String> _logoutRecord =
      new AtomicReference<String>();

   private Client _vmomiClient;
   private VcServiceConnectionInfo _connectionInfo;

   private AuthenticationState _authenticationState =
         AuthenticationState.NOT_AUTHENTICATED;

   private final LoginSpec _loginSpec;
   private final RequestRetryCallbackImpl _retryCallback =
      new RequestRetryCallbackImpl();

   private final DelegatingRequestContextProvider _requestContextProvider;
   /**
    * Shared with the result interceptor and the invocation logger. It starts as "?" and is refined
    * as the URL and then the guid become known.
    */
   private final AtomicReference<String> _vcDetails =
      new AtomicReference<String>("?");

   private final ResultInterceptorImpl _resultInterceptor =
      new ResultInterceptorImpl(_vcDetails);

   /**
    * Non-null only while AUTHENTICATING. Callers arriving then wait on this task.
    */
   private FutureTask<VcServiceConnectionInfo> _loginTask;
   private LoginType _loginType;

   // Incremented each time a new session is created and never decremented.
   // Each invocation records the counter when it begins; if it fails with a
   // NotAuthenticated error after a newer login has taken place, it is simply
   // retried instead of triggering yet another login.
   private final AtomicInteger _loginCounter = new AtomicInteger(0);

   private final VmodlContext _vmodlContext;
   private final ServiceInstance _serviceInstance;
   private final ServiceInstanceContent _serviceInstanceContent;
   private final AtomicReference<ServiceEndpointEx[]> _endPointsRef;
   private final SessionManager _sessionManager;

   private final String _serviceUrl;
   private final String _thumbprint;
   private final boolean _ignoreSslErrors;
   private final String _serviceGuid;
   private final String _serviceVersion;
   private final VcSessionListenerRegistry _listenerRegistry;
   private final Class<?> _version;
   private final NotAuthenticatedCallback _notAuthenticatedCb;

   private final boolean _isSingleServerLogin;

   private final String _vcLocale;

   // An id to identify this particular VcService instance. This is a
   // purely logging-specific field and does not affect the functionality of
   // this particular class in any other way. We want to have it not just
   // because it could come very handy when investigating the log, but also
   // to be able to make the distinction between multiple VcService instances
   // which point to the same remote VC.
   private final String _id;

   /* All supported VMODL versions will be needed because the response
    * unmarshaller will need them in order it to determine which VMODL version
    * the response is generated in and deserialize it properly
    */
   private final VmodlVersionMap versionMap = VmodlVersionMap.Factory
         .getVmodlVersionMap();

   // Vmomi client thread pool constants
   private static final String POOL_NAME = "vc-service-pool";
   private static final int MAX_POOL_SIZE = 100;
   private static final long KEEP_ALIVE_TIME = 10;
   private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

   private static final long IDLE_WORKER_TIMEOUT = 1;  // in minutes
   /**
    * One pool shared by all instances. Once tasks expire in the queue, the caller runs them itself
    * instead of having them rejected.
    */
   private static final ExecutorService EXECUTOR =
         ThreadPoolFactory.newQueingCachedThreadPool(
         MAX_POOL_SIZE,
         new WorkerThreadFactory(POOL_NAME),
         KEEP_ALIVE_TIME,
         KEEP_ALIVE_TIME_UNIT,
         IDLE_WORKER_TIMEOUT, TimeUnit.MINUTES,
         QueuingCachedThreadPool.TaskExpirationPolicy.CALLER_RUNS);

   /**
    * Static, so all instances share HTTP configurations. setHttpConfigPool can replace it for
    * tests.
    */
   private static final AtomicReference<VcAwareSharedHttpConfigPool> _httpConfigPoolRef =
         new AtomicReference<VcAwareSharedHttpConfigPool>();

   public VcServiceImpl(final LoginSpec loginSpec)
         throws Exception {
      this(loginSpec, null, null);
   }

   /**
    * @param loginSpec  login spec encapsulating all vc login information.
    *    This must be a valid non-null object.
    *
    * @param notAuthenticatedCb a callback implementation that is called each
    *    time a NotAuthenticated error is thrown. May be null, in which case
    *    failed invocations are not retried.
    *
    * @param listenerRegistry  listener registry that is notified after each
    *                          successful login; may be null
    */
   public VcServiceImpl(final LoginSpec loginSpec,
         NotAuthenticatedCallback notAuthenticatedCb,
         VcSessionListenerRegistry listenerRegistry)
         throws Exception {

      // Ids are unique per JVM and start at "3000001". They are used in log output only.
      _id = String.valueOf(3000000 + SERVICE_ID_GENERATOR.incrementAndGet());
      _notAuthenticatedCb = notAuthenticatedCb;
      _loginSpec = loginSpec;
      _serviceUrl = constructServiceUrl(_loginSpec.serviceUrl);
      _thumbprint = _loginSpec.thumbprint;
      _ignoreSslErrors = _loginSpec.ignoreSslThumbprint;

      // Without a VMODL version in the spec, the stable version is used. initializeVmomi may still
      // reconnect with the version the VC reports.
      if (loginSpec.vmodlVersion != null) {
         _version = _loginSpec.vmodlVersion;
      } else {
         _logger.warn("The VMODL version is not available for VC "
               + _loginSpec.serviceUrl + " (" + _loginSpec.serviceGuid
               + "). Assuming it is "
               + versions.VIM_VERSION_STABLE.getSimpleName());
         _version = versions.VIM_VERSION_STABLE;
      }

      _listenerRegistry = listenerRegistry;
      VmodlContext vmodlContext = null;
      // getContext throws IllegalStateException until a context exists. The first instance in the
      // process initializes it with the vim binding package.
      try {
         vmodlContext = VmodlContext.getContext();
      } catch (IllegalStateException e) {
         // Ignore exception thrown by getContext just in case the VmodlContext has
         // not yet been initialized.
         //
         vmodlContext = VmodlContext.initContext(new String[] {"com.vmware.vim.binding.vim"});
      }

      _requestContextProvider =
         new DelegatingRequestContextProvider(
               new OpIdContextHandler(),
               new SessionManagerContextHandler(_loginSpec));
      _vmodlContext = vmodlContext;

      final InitialProperties iprops =
            initializeVmomi(_serviceUrl, _version, _ignoreSslErrors, _thumbprint,
                  loginSpec.sslTrustAnchor, _retryCallback, _requestContextProvider,
                  _resultInterceptor, _loginSpec.endpoints,
                  _loginCounter, _loginSpec.locale, _vcDetails, _id);
      _vmomiClient = iprops._vmomiClient;
      _serviceInstance = iprops._serviceInstance;
      _serviceInstanceContent = iprops._serviceInstanceContent;
      _endPointsRef = new AtomicReference<ServiceEndpointEx[]>(iprops._endPoints);
      _sessionManager = iprops._sessionManager;
      _serviceGuid = iprops._serviceGuid;
      _serviceVersion = iprops._serviceVersion;
      _isSingleServerLogin = loginSpec.isSingleServerLogin;
      _vcLocale = iprops._vcLocale;

      _logger.info("VC " + _serviceUrl + " has guid " + _serviceGuid);

      // The service starts out unauthenticated, with no user session. It keeps the session cookie
      // of the client created during initialization.
      _connectionInfo = new VcServiceConnectionInfo(null,
                             iprops._errorCode, false,
                             getSessionCookie(iprops._vmomiClient));
   }

   /**
    * Setter for the HTTP configuration pool (for testing!).
    */
   @VisibleForTesting
   static void setHttpConfigPool(@Nullable VcAwareSharedHttpConfigPool pool) {
      _httpConfigPoolRef.set(pool);
   }

   /**
    * Obtains the HTTP configuration pool. A new pool will be created if one
    * does not already exist.
    *
    * @return  a non-null pool
    */
   private static VcAwareSharedHttpConfigPool getHttpConfigPool() {
      // Lazy, lock-free creation of the pool shared by all instances. If two threads race, the
      // loser's pool is discarded and both use the one that won the compareAndSet.
      for (;;) {
         VcAwareSharedHttpConfigPool pool = _httpConfigPoolRef.get();
         if (pool != null) {
            return pool;
         }
         pool = VcAwareSharedHttpConfigPool.builder()
               .maxConnections(Config.VMOMI_HTTP_CONNECTION_POOL_SIZE_VC)
               .timeoutInMillis(Config.VMOMI_HTTP_SOCKET_TIMEOUT_VC)
               .connectionTimeoutInMillis(Config.VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_VC)
               .build();
         if (_httpConfigPoolRef.compareAndSet(null, pool)) {
            return pool;
         }
      }
   }

   public Class<?> getVmodlVersion() {
      return _version;
   }

   @Override
   public String getThumbprint() {
      return _thumbprint;
   }

   @Override
   public ServiceInstance getServiceInstance() {
      return _serviceInstance;
   }

   @Override
   public ServiceInstanceContent getServiceInstanceContent() {
      return _serviceInstanceContent;
   }

   @Override
   public ServiceEndpointEx[] getServiceEndPoints() {
      ServiceEndpointEx[] endPoints = _endPointsRef.get();
      // A copy is returned so callers cannot alter the array that the CAS updates compare by
      // identity.
      return Arrays.copyOf(endPoints, endPoints.length);
   }

   /**
    * Removes the specified service endpoints from the registration. The method
    * uses CAS to retry the operation in case of conflicting updates.
    *
    * @param serviceEndpoints  the service endpoints to be removed. This must be
    *    a non-null collection.
    * @return  true if the operation changed the state of the collection of
    *    endpoints (i.e. one or more endpoints were removed), false otherwise
    */
   boolean removeServiceEndpoints(@Nonnull Collection<? extends ServiceEndpointEx> serviceEndpoints) {
      Preconditions.checkArgument(serviceEndpoints != null);
      if (serviceEndpoints.isEmpty()) {
         return false;
      }
      // Lock-free update. The identity test treats any array returned by removeAll other than the
      // input as a change. If another thread swapped the reference meanwhile, the removal is
      // redone on the newer array.
      for (;;) {
         final ServiceEndpointEx[] oldEndpoints = _endPointsRef.get();
         final ServiceEndpointEx[] newEndPoints =
               ArrayUtil.removeAll(oldEndpoints, serviceEndpoints);
         if (oldEndpoints != newEndPoints) {
            final boolean canceledUpdate =
                  !_endPointsRef.compareAndSet(oldEndpoints, newEndPoints);
            if (canceledUpdate) {
               // The reference we read at the beginning was different from the
               // one at the end. We need to retry the operation as some other
               // conflicting update has intervened.
               continue;
            }
            return true;
         }
         return false;
      }
   }

   /**
    * Removes the service endpoints related to the specified VC services. The
    * method uses CAS to retry in case of conflict updates.
    *
    * @param vcServices  a non-null collection of the VC services whose
    *                  endpoints need to be removed.
    * @return true if the endpoints state has updated as the result of the
    *             invocation, false otherwise.
    */
   boolean removeServiceEndpointsRelatedToVcServices(@Nonnull Collection<VcService> vcServices) {
      Preconditions.checkArgument(vcServices != null);
      if (vcServices.isEmpty()) {
         return false;
      }
      // Same retry loop as removeServiceEndpoints, but the endpoints to drop are selected by a
      // predicate built from the given services.
      for (;;) {
         final ServiceEndpointEx[] oldEndpoints = _endPointsRef.get();
         final ServiceEndpointEx[] newEndPoints =
               ArrayUtil.removeAll(oldEndpoints, new VcServiceRelatedEndpointPredicate(vcServices));
         if (oldEndpoints != newEndPoints) {
            final boolean canceledUpdate =
                  !_endPointsRef.compareAndSet(oldEndpoints, newEndPoints);
            if (canceledUpdate) {
               // The reference we read at the beginning was different from the
               // one at the end. We need to retry the operation as some other
               // conflicting update has intervened.
               continue;
            }
            return true;
         }
         return false;
      }
   }

   /**
    * Get the deserializer that should be used for all the responses
    * of the calls coming from this particular instance of {@link VcServiceImpl}.
    *
    * The QSUnmarshaller(s) created by this method are aware of all the VMODL
    * versions supported by VC and supply them to other components so that they
    * can determine the VC VMODL version which was used to generate the response
    * in order to properly deserialize it.
    *
    * The generally accepted approach is:
    * 1. QSUnmarshaller obtains all VMODL versions (see {@link VmodlVersionMap})
    * 2. QSUnmarshaller determines the correct VMODL version by looking at
    * the xsi:type attribute of the element being deserialized and if it cannot
    * it uses the VMODL version passed as the method argument.
    * 3. QSUnmarshaller determines the correct ManagedType to be used
    * for the deserialization of the response based on the VMODL version it was
    * given and the class name it gets from the xsi:type attribute
    *
    * @return the {@link Unmarshaller} used for deserialization of the response
    * of the current instance of VcServiceImpl
    */
   @Override
   public Unmarshaller getDeserializer() {
      //We just return the default VMODL version of the stub to simplify the
      //calling code
      VmodlVersionImpl vmodlVersion = new VmodlVersionImpl((Class) _version, versionMap);
      return _vmodlContext.createQSResponseUnmarshaller(vmodlVersion, null);
   }

   @Override
   public String getServiceGuid() {
      return _serviceGuid;
   }

   @Override
   public String getServiceUrl() {
      return _serviceUrl;
   }

   @Override
   public String getServiceVersion() {
      return _serviceVersion;
   }

   /*
    * Gets the current connection info. While the client is being
    * authenticated, the thread blocks until the login completes.
    */
   @Override
   public VcServiceConnectionInfo getConnectionInfo() {
      return getCurrentConnectionInfo();
   }

   /**
    * Login to a vc service with the default credentials supplied in the ctor
    */
   public VcServiceConnectionInfo login() throws Exception {
      return doLogin(LoginType.REGULAR, null);
   }

   private VcServiceConnectionInfo doLogin(LoginType loginType, String ticket)
         throws Exception {
      // The retry callback ignores NotAuthenticated errors until this reference is set, that is,
      // until the first login call.
      _retryCallback._vcService = this;
      final VcServiceConnectionInfo loginInfo = processLogin(loginType, ticket);
      _logger.info("Successfully logged in for session: "
            + SessionUtil.getHashedSessionId());
      return loginInfo;
   }

   /**
    * Creates the task performing the login. The login is retried up to
    * {@link #MAX_LOGIN_ATTEMPTS} times when it fails with a
    * NoHttpResponseException.
    *
    * @return the login task
    */
   private FutureTask<VcServiceConnectionInfo> createLoginTask(
         final LoginType loginType, final String ticket) {
      return new FutureTask<VcServiceConnectionInfo>(new Callable<VcServiceConnectionInfo>() {
         @Override
         public VcServiceConnectionInfo call() throws Exception {
            // The attempt counter starts at 1 and the loop exits by returning or throwing. With
            // MAX_LOGIN_ATTEMPTS = 3, there are at most three tries with 100 ms pauses between
            // them. Only failures caused by NoHttpResponseException are retried.
            for (int attempt = 1;;) {
               try {
                  VcServiceConnectionInfo conInfo = null;
                  if (loginType == LoginType.REGULAR) {
                     conInfo = authenticate();
                  } else if (loginType == LoginType.TICKET) {
                     conInfo = authenticateBySessionTicket(ticket);
                  } else {
                     throw new UnsupportedOperationException(
                           "Unsupported loginType: " + loginType);
                  }
                  _logger.info("logged in VC with id " + _id);
                  return conInfo;
               } catch (Exception e) {
                  if (attempt >= MAX_LOGIN_ATTEMPTS) {
                     throw e;
                  }
                  if (!ExceptionUtil.isCausedBy(e, NoHttpResponseException.class)) {
                     throw e;
                  }
                  _logger.warn("Login attempt to VC " + _serviceUrl + " failed. Will retry.", e);
                  try {
                     Thread.sleep(/* a small pause */100);
                     ++attempt;
                  } catch (InterruptedException ex) {
                     _logger.info("Retry aborted due to interruption.");
                     // Restore interrupted state...
                     Thread.currentThread().interrupt();
                     throw e;
                  }
               }
            }
         }
      });
   }

   private static VcServiceConnectionInfo getResetConnectionInfo(
         VcServiceConnectionInfo oldInfo) {
      final UserSession userSession = null;
      final String errorCode = "noError";
      final boolean connectionState = false;
      final String sessionCookie = oldInfo.getSessionCookie();
      return new VcServiceConnectionInfo(userSession, errorCode,
            connectionState, sessionCookie);
   }

   private VcServiceConnectionInfo processLogin(final LoginType loginType,
         final String ticket) throws Exception {
      FutureTask<VcServiceConnectionInfo> task = null;
      // Don't cross multiple state transitions - i.e. get into a state and
      // execute the needed stuff without switching to another state.
      boolean runTask = false;

      // All state decisions happen under the lock, but the login itself runs outside it.
      // Concurrent callers either return the cached info, join the running task, or fail fast.
      // Only the caller that moved the state to AUTHENTICATING creates and runs the task.
      synchronized (_lockObject) {
         if (AuthenticationState.LOGGED_OUT.equals(_authenticationState)) {
            _logger.error("Already logged out");
            String msg = I18nUtil.getLocalizedString("vcService.cannotLogin");
            throw new IllegalStateException(msg);
         } else if (AuthenticationState.AUTHENTICATED.equals(_authenticationState)) {
            return _connectionInfo;
         } else if (AuthenticationState.AUTHENTICATING.equals(_authenticationState)) {
            // A caller can join a pending login only if it asks for the same login type. A ticket
            // login cannot piggyback on a regular login, or the reverse, and fails instead.
            if (loginType.equals(_loginType)) {
               task = _loginTask;
            } else {
               final String msg = I18nUtil
                     .getLocalizedString("vcService.cannotLogin");
               throw new IllegalStateException(msg);
            }
         } else if (AuthenticationState.NOT_AUTHENTICATED.equals(_authenticationState)) {
            transitionAuthState(AuthenticationState.AUTHENTICATING);
            // The pending info drops the user session and keeps the old session cookie. Readers
            // arriving during AUTHENTICATING wait on the task in getCurrentConnectionInfo rather
            // than read this value.
            _connectionInfo = getResetConnectionInfo(_connectionInfo);
            task = createLoginTask(loginType, ticket);
            _loginTask = task;
            _loginType = loginType;
            runTask = true;
         }
      }

      if (runTask) {
         // The task runs on this thread outside the lock. authenticate takes _lockObject again to
         // publish the result, and other callers block only in task.get().
         task.run();
      }

      // Every participant gets the same result. A login failure reaches all of them as an
      // ExecutionException wrapping the original exception.
      return task.get();
   }

   private VcServiceConnectionInfo authenticate() throws Exception {
      String errorCode = "noError";
      UserSession userSession = null;
      Exception ex = null;
      try {
         // Precedence: clone ticket first, then token (never for single-server logins, see
         // supportsLoginByToken), then SSPI, then username and password.
         if (!StringUtil.isNullOrEmpty(_loginSpec.cloneSessionTicket)) {
            userSession = loginByCloneTicket(_loginSpec.cloneSessionTicket);
         } else if (supportsLoginByToken() && _loginSpec.token != null) {
            userSession = loginByToken();
         } else if (!StringUtil.isNullOrEmpty(_loginSpec.base64SspiToken)) {
            // If no token is used, try with SSPI token only if it's a
            // single server login.
            if (!_loginSpec.isSingleServerLogin) {
               throw new SSPIException(_serviceUrl);
            }
            userSession = loginBySspi(_loginSpec.base64SspiToken);
         } else {
            userSession = loginByUsername();
         }
      } catch (NoPermission exc) {
         errorCode = "noPermission";
         ex = exc;
      } catch (InvalidLogin exc) {
         errorCode = "invalidCredentials";
         ex = exc;
      } catch (SSPIException exc) {
         errorCode = "sspiError";
         ex = exc;
      } catch (Exception exc) {
         ex = exc;
      }

      VcServiceConnectionInfo conInfo = null;

      // The state must be settled before the exception is rethrown. Otherwise the service would
      // stay AUTHENTICATING and later callers would wait on a finished task. Success moves to
      // AUTHENTICATED and bumps the login counter; failure returns to NOT_AUTHENTICATED so a later
      // login can start a new task.
      synchronized (_lockObject) {
         boolean connectionState = false;

         if (userSession != null) {
            connectionState = true;
            transitionAuthState(AuthenticationState.AUTHENTICATED);
            _loginCounter.incrementAndGet();
         } else {
            transitionAuthState(AuthenticationState.NOT_AUTHENTICATED);
         }

         final String sessionCookie = getSessionCookie(_vmomiClient);
         conInfo = new VcServiceConnectionInfo(userSession,
               errorCode, connectionState, sessionCookie);

         _connectionInfo = conInfo;

         // Save some memory by setting already used fields to null
         if (userSession != null) {
            _loginSpec.userName = null;
            // The credentials are cleared once an attempt has succeeded.
            _loginSpec.password = null;
         }
         // _loginTask and _loginType are meaningful only while AUTHENTICATING and are cleared once
         // the state leaves it.
         _loginTask = null;
         _loginType = null;
      }

      // This needs to be done outside of the synchronized statement. Listeners
      // may make calls to the VcService synchronized methods. Having the
      // synchronization block encompass this statement might lead to a
      // deadlock where, on one hand, we may be waiting for a listener to
      // release the lock while on the other hand the listener may be waiting
      // for the lock on the instance to be released.
      if (userSession != null) {
         notifyListeners();
      }

      if (ex != null) {
         // If any exception occurred, let us pick it up and throw it next.
         throw ex;
      }

      return conInfo;
   }

   /**
    * @param ticket session ticket (.i.e vmware_soap_session) for the
    *           given vc service
    * @throws Exception
    */
   public VcServiceConnectionInfo loginBySessionTicket(final String ticket)
         throws Exception {
      return doLogin(LoginType.TICKET, ticket);
   }

   private VcServiceConnectionInfo authenticateBySessionTicket(
         final String ticket) throws Exception {
      UserSession userSession = null;
      String errorCode;
      boolean connectionState = false;
      Exception ex = null;
      try {
         _logger.debug("Sending loginBySessionTicket request to vc - "
               + _serviceUrl);
         userSession = _sessionManager.loginBySessionTicket(ticket);
         _logger.debug("loginBySessionTicket successful on vc " + _serviceUrl);
      } catch (Exception exc) {
         ex = exc;
      }

      VcServiceConnectionInfo conInfo = null;

      // Mirrors authenticate: the state and the login counter are updated under the lock before
      // any exception is rethrown. Ticket logins always record "noError".
      synchronized (_lockObject) {
         if (userSession != null) {
            connectionState = true;
            transitionAuthState(AuthenticationState.AUTHENTICATED);
            _loginCounter.incrementAndGet();
         } else {
            transitionAuthState(AuthenticationState.NOT_AUTHENTICATED);
         }
         errorCode = "noError";
         final String sessionCookie = getSessionCookie(_vmomiClient);
         conInfo = new VcServiceConnectionInfo(userSession,
               errorCode, connectionState, sessionCookie);

         _connectionInfo = conInfo;

         // Save on memory by setting already used fields to null
         _loginTask = null;
         _loginType = null;
      }

      // This needs to be done outside of the synchronized statement. Listeners
      // may make calls to the VcService synchronized methods. Having the
      // synchronization block encompass this statement might lead to a
      // deadlock where, on one hand, we may be waiting for a listener to
      // release the lock while on the other hand the listener may be waiting
      // for the lock on the instance to be released.
      if (userSession != null) {
         notifyListeners();
      }

      if (ex != null) {
         // If any exception occurred, let us pick it up and throw it next.
         throw ex;
      }

      return conInfo;
   }

   private UserSession loginBySspi(String base64SspiToken) throws Exception {
      final UserSession userSession;
      _logger.debug("Sending loginBySSPI request to vc - " + _serviceUrl);
      userSession = _sessionManager.loginBySSPI(base64SspiToken, _vcLocale);
      _logger.debug("loginBySSPI successful on vc " + _serviceUrl);
      return userSession;
   }

   private UserSession loginByUsername() throws Exception {
      final UserSession userSession;
      if (_logger.isDebugEnabled()) {
         _logger.debug("Logging into vc using username - " + _serviceUrl + " (" + _serviceGuid + ")");
      }
      _loginSpec.userName = formatUsername(_loginSpec.userName);
      userSession = _sessionManager.login(
                                    _loginSpec.userName,
                                    _loginSpec.password, _vcLocale);
      if (_logger.isDebugEnabled()) {
         _logger.debug("loginByUsername successful on vc " + _serviceUrl);
      }
      return userSession;
   }

   // Turns "user@domain" into "domain\\user".
   private String formatUsername(String username) {
      int index = username.indexOf("@");
      if (index == -1) {
         return username;
      }
      _logger.debug("Username is in netbios format - " + username);
      String domain = username.substring(index + 1);
      String tmp = username.substring(0, index);
      String netbiosUsername = domain + "\\" + tmp;
      _logger.debug("Username is now transformed to Netbios format - "
                                + netbiosUsername);
      return netbiosUsername;
   }

   private UserSession loginByToken() throws Exception {
      UserSession userSession;
      try {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Logging into vc using Saml token - " + _serviceUrl + " (" + _serviceGuid + ")");
         }
         userSession = _sessionManager.loginByToken(_vcLocale);
         _logger.info("loginByToken successful on vc " + _serviceUrl);
      } catch (final NotSupported nsex) {
         _logger.debug("Login by token is not supported on the vc "
               + _serviceUrl);
         // When an SSPI token is present, a VC without token login reports an SSPI error instead
         // of falling back to the username and password.
         if (!StringUtil.isNullOrEmpty(_loginSpec.base64SspiToken)) {
            // With an SSPI token in the login spec, report an SSPI error
            // instead of falling back to the username login.
            throw new SSPIException(_serviceUrl);
         }
         userSession = loginByUsername();
      }
      return userSession;
   }

   private UserSession loginByCloneTicket(String cloneTicket) throws Exception {
      final UserSession userSession;
      _logger.debug("Sending cloneSession request to vc - " + _serviceUrl);
      userSession = _sessionManager.cloneSession(cloneTicket);
      _logger.debug("cloneSession successful on vc " + _serviceUrl);
      return userSession;
   }

   @Override
   public <T extends ManagedObject> T getManagedObject(
         final ManagedObjectReference moRef) {
      if (moRef == null) {
         return null;
      }
      // The proxy interface comes from the VMODL type of the moRef, so inherited managed methods
      // are reachable.
      final Class typeClass = VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(moRef.getType()).getTypeClass();

      Client client = null;
      synchronized (_lockObject) {
         if (AuthenticationState.LOGGED_OUT.equals(_authenticationState)) {
            _logger.error("Client is already logged out");
            throw new NotAuthenticatedError();
         }
         client = _vmomiClient;
      }
      if (client == null) {
         _logger.error("Vmomi client is not initialized.");
         return null;
      }
      // A false result from increment is treated as a logout in progress. The counter only covers
      // creating the stub here. Calls made later through the proxy are counted again in
      // ManagedObjectHandler.
      if (!_vmomiClientCounter.increment()) {
         _logger.info("VC logout in progress: " + _logoutRecord.get());
         throw new NotAuthenticatedError();
      }
      try {
         return (T) getProxy(VmomiClientHelper.createStub(client, typeClass,
               moRef, VcServiceImpl.class.getClassLoader()));
      } finally {
         _vmomiClientCounter.decrement();
      }
   }

   public void logout() {
      final String vcContext = getVcContext();
      _logger.info("Logging out of VC " + vcContext);
      Client client = null;
      boolean runLogout = false;
      final TimeMonitor timeMonitor = new TimeMonitor();
      timeMonitor.init();
      // Under the lock, the state moves to LOGGED_OUT and the client reference is cleared. New
      // getManagedObject and fetchServiceEndpoints calls then fail or return null at once, while
      // the captured client is still used below for the shutdown.
      synchronized (_lockObject) {
         runLogout = transitionAuthState(AuthenticationState.LOGGED_OUT);
         client = _vmomiClient;

         _connectionInfo = new VcServiceConnectionInfo(null, "noError", false,
               null);
         _vmomiClient = null;
      }

      // runLogout is false when the state machine rejects the move to LOGGED_OUT. The VC session
      // and client are then left untouched, but _vmomiClient has already been cleared above.
      if (!runLogout) {
         _logger
               .info("VC: " + vcContext + ", was not authenticated. Skipping VC logout.");
      } else {
         // Wait for the pending VMOMI calls to finish before logging out and
         // shutting down the client.
         //
         waitForClientTasks(client);

         // Order matters. Pending calls are drained first, then the VC session is logged out
         // through the still-running client, and only then is the client shut down.
         logoutVc();
         shutdownVmomiClient(client);

         // Store the vc context for which the service was logged out from. It
         // will be used for logging purposes to detail the state of the client
         // before it was null-ed out.
         //
         _logoutRecord.set(vcContext);
         timeMonitor.logTime("VcServiceImpl logout");
      }
   }

   @Override
   public boolean supportsLoginByToken() {
      return !_isSingleServerLogin;
   }

   @Override
   public ServiceDirectory.ServiceEndpoint[] fetchServiceEndpoints() {
      Client client = null;
      synchronized (_lockObject) {
         if (AuthenticationState.LOGGED_OUT.equals(_authenticationState)) {
            _logger.error("Client is already logged out");
            throw new NotAuthenticatedError();
         }
         client = _vmomiClient;
      }
      if (client == null) {
         _logger.error("Vmomi client is not initialized.");
         return null;
      }
      if (!_vmomiClientCounter.increment()) {
         _logger.info("VC logout in progress: " + _logoutRecord.get());
         throw new NotAuthenticatedError();
      }
      try {
         return fetchServiceEndpoints(_serviceInstance, client);
      } finally {
         _vmomiClientCounter.decrement();
      }
   }

   @Override
   public Boolean getConnectionState() {
      return getCurrentConnectionInfo().getConnectionState();
   }

   @Override
   public String getErrorCode() {
      return getCurrentConnectionInfo().getErrorCode();
   }

   /**
    * Unlike getConnectionState and getUserSession, this never waits for a pending login and
    * returns the cookie currently stored.
    */
   @Override
   public String getSessionCookie() {
      synchronized (_lockObject) {
         return _connectionInfo.getSessionCookie();
      }
   }

   @Override
   public UserSession getUserSession() {
      return getCurrentConnectionInfo().getUserSession();
   }

   @Override
   public Client getVmomiClient() {
      synchronized (_lockObject) {
         return _vmomiClient;
      }
   }

   public List<ManagedObjectContextHandler> getManagedObjectContextHandlers() {
      return _requestContextProvider.getHandlers();
   }

   /**
    * Block on the vmomiClientCounter until it is zero. Use the global value for a
    * timeout.
    */
   private void waitForClientTasks(final Client client) {
      try {
         if (client != null) {
            // Waits at most CLIENT_TIMEOUT (5 minutes). On timeout or interruption, logout still
            // continues after logging a warning.
            if (!_vmomiClientCounter.blockUntilEmpty(CLIENT_TIMEOUT,
                  CLIENT_TIMEOUT_TIME_UNIT)) {
               _logger
                     .warn("Timed out or interrupted while waiting for clients to release.");
            }
         }
      } catch (final Exception e) {
         final String msg = String.format(
               "Error waiting for clients to be released %1s.", _serviceUrl);
         _logger.error(msg, e);
      }
   }

   private void shutdownVmomiClient(final Client client) {
      shutdownVmomiClient(client, _serviceUrl);
   }

   private static void shutdownVmomiClient(final Client client, final String serviceUrl) {
      // All the requests to the VC should be stopped & VMOMI client
      // shutdown.
      try {
         if (client != null) {
            client.shutdown();
         }
      } catch (final Exception e) {
         final String msg = String.format(
               "Error stopping vmomi client at service url %1s.", serviceUrl);
         _logger.error(msg, e);
      }
   }

   private void logoutVc() {
      try {
         if (_sessionManager != null) {
            _sessionManager.logout();
         }
      } catch (NotAuthenticated ex) {
         _logger
               .warn("NotAuthenticated error when logging out on session - " + SessionUtil.getHashedSessionId());
      } catch (final Exception e) {
         final String msg = String.format(
               "Error when logging out session manager for vc %1s.",
               _serviceUrl);
         _logger.error(msg, e);
      }
   }

   /**
    * The username is null after a successful login, because authenticate clears it.
    */
   private String getVcContext() {
      final HttpSession session = SessionUtil.getHttpSession();
      final String sessionId = SessionUtil.getHashedSessionId(session);
      final String clientId = SessionUtil.getHashedClientId(session);
      return _serviceUrl + " (guid " + _serviceGuid + ", id " + _id
            + ", username " + _loginSpec.userName + ", sessionID "
            + sessionId + ", clientId " + clientId + ")";
   }

   /*
    * Gets connection info from a client. The method is generally non-blocking,
    * but can block for some
    * time for a client which is being authenticated.
    */
   private VcServiceConnectionInfo getCurrentConnectionInfo() {
      // Returns at once unless a login is pending. The task is read under the lock but awaited
      // outside it, so the login thread can take the lock to publish its result.
      FutureTask<VcServiceConnectionInfo> task = null;
      synchronized (_lockObject) {
         if (!AuthenticationState.AUTHENTICATING.equals(_authenticationState)) {
            return _connectionInfo;
         }
         task = _loginTask;
      }
      try {
         return task.get();
      } catch (final ExecutionException e) {
         // NoPermission is an expected login outcome and is logged at info level only.
         if (e.getCause() instanceof NoPermission) {
            _logger
                  .info("NoPermission error when logging in to vc - " + _serviceUrl);
         } else {
            _logger.error("Error while waiting for login: " + _serviceUrl, e);
         }
      } catch (Exception e) {
         _logger.error("Error while waiting for login: " + _serviceUrl, e);
      }

      // After a failed or interrupted wait, the caller gets whatever authenticate last stored
      // instead of an exception.
      synchronized (_lockObject) {
         return _connectionInfo;
      }
   }

   private static String getSessionCookie(Client vmomiClient) {
      if (vmomiClient == null) {
         return null;
      }
      try {
         ProtocolBinding binding = vmomiClient.getBinding();
         if (binding == null) {
            _logger.error("Null protocol binding returned by vc client");
            return null;
         }

         Session session = binding.getSession();
         if (session == null) {
            _logger.debug("Null session returned by protocol binding");
            return null;
         }

         return session.getId();
      } catch (Exception ex) {
         _logger.error("Error in getSessionCookie", ex);
      }
      return null;

   }

   private String constructServiceUrl(String serviceUrl) {
      if (serviceUrl.indexOf("://") == -1) {
         serviceUrl = "https://" + serviceUrl;
      }
      if (serviceUrl.indexOf("/sdk") == -1) {
         // Use vim request service URL
         serviceUrl += "/sdk";
      }
      return serviceUrl.trim();
   }

   private static InitialProperties initializeVmomi(final String serviceUrl,
         final Class<?> commonMetaVersion, final boolean ignoreSslErrors,
         String thumbPrint, final String sslTrustAnchor,
         final RequestRetryCallback retryCallback,
         final RequestContextProvider requestContextProvider,
         final ResultInterceptor resultInterceptor,
         final ServiceEndpointEx[] serviceEndpoints,
         final AtomicInteger loginCounter,
         final String initialLocale,
         final AtomicReference<String> vcContextRef,
         final String id)
         throws Exception {
      _logger.info("Initializing vmomi for vc - " + serviceUrl
            + " at VMODL version " + commonMetaVersion.getCanonicalName());

      ClientWithSharedHttpConfig vmomiClientWrapper = null;
      final ServiceInstance serviceInstance;
      ServiceInstanceContent serviceInstanceContent;
      final SessionManager sessionManager;
      final ServiceEndpointEx[] endPoints;
      final String serviceGuid;
      final String localeForVc;

      String serviceVersion = null;
      String errorTag = "noError";

      try {
         // When SSL errors are ignored, no thumbprint is passed on.
         if (ignoreSslErrors) {
            thumbPrint = null;
         }

         VcAwareSharedHttpConfigPool httpConfigPool = getHttpConfigPool();
         HttpConfiguration httpConfig = httpConfigPool.getHttpConfig(
               serviceUrl, commonMetaVersion, sslTrustAnchor, thumbPrint);

         URI address = URI.create(serviceUrl);
         HttpClientConfiguration clientConf = HttpClientConfiguration.Factory
               .newInstance();
         clientConf.setExecutor(EXECUTOR);
         clientConf.setHttpConfiguration(httpConfig);
         clientConf.setRequestRetryCallback(retryCallback);
         clientConf.setRequestContextProvider(requestContextProvider);
         clientConf.setResultInterceptor(resultInterceptor);

         // The invocation interceptor records the login count and the start
         // time of each invocation and logs the invocation.
         //
         final AggregationInvocationInterceptor invocationInterceptor =
               new AggregationInvocationInterceptor();
         clientConf.setInvocationInterceptor(invocationInterceptor);

         // Initial setup using the service URL.
         vcContextRef.set(serviceUrl + " (id=" + id + ")");

         invocationInterceptor.addInvocationInterceptor(new InvocationInterceptor() {
            @Override
            public void completeInvocation(final InvocationContext ctx,
                  final boolean success) {
            }

            @Override
            public void beginInvocation(final InvocationContext ctx) {
               // Recorded per invocation so RequestRetryCallbackImpl can tell whether a login
               // happened after this call began.
               ctx.putInvocationContextObject(KEY_LOGIN_COUNT,
                     loginCounter.get());
               final long currentTime = System.nanoTime();
               ctx.putInvocationContextObject("#invocation.start#",
                     currentTime);
               logInvocation(ctx);
            }

            private Object getOpId(final InvocationContext ctx) {
               return ctx.getInvocationContextObject("operationID");
            }

            private void logInvocation(final InvocationContext ctx) {
               final Method method = ctx.getMethod().getMethod();
               final LogUtil.LogLevel logLevel = OpIdUtil.determineLogLevelFor(
                     _opIdLogger, method);
               // When the opId logger is off for this method, the message is not built at all.
               if (logLevel == LogUtil.LogLevel.OFF) {
                  return;
               }
               final Object opId = getOpId(ctx);
               final StringBuilder sb = new StringBuilder(200);
               final String vcContext = vcContextRef.get();
               final String methodSignatureString =
                     ReflectionUtil.getBasicSignatureInfo(method);
               sb.append("Invoking method '");
               sb.append(methodSignatureString).append("' for ");
               sb.append(vcContext).append(" for opId '");
               sb.append(opId).append("'  (");
               sb.append(this.getClass().getName()).append(')');
               if (logLevel == LogUtil.LogLevel.TRACE) {
                  _opIdLogger.trace(sb);
               } else {
                  _opIdLogger.debug(sb);
               }
            }
         });

         Client vmomiClient = Client.Factory.createClient(address,
               commonMetaVersion, clientConf);

         vmomiClientWrapper =
               new ClientWithSharedHttpConfig(vmomiClient, httpConfigPool);

         // A null server guid is used because the VC instance UUID is not known until
         // retrieveContent returns.
         ServiceInstance stubContent = VmomiClientHelper.createStub(
               vmomiClientWrapper, ServiceInstance.class, new ManagedObjectReference(
                     /* type */"ServiceInstance",
                     /* _value */"ServiceInstance", null /* serverGuid */),
               VcServiceImpl.class.getClassLoader());

         // retrieve service instance content; the service (VC) version is
         // needed in the code below.
         serviceInstanceContent = stubContent.retrieveContent();
         if (serviceInstanceContent == null) {
            throw new IllegalStateException("Null serviceInstanceContent returned for VC at " + serviceUrl);
         }
         serviceVersion = serviceInstanceContent.getAbout().getVersion();
         final Class<?> serviceVmodlVersion =
               VcServiceUtil.determineInternalStableVmodlVersionByStringVersion(serviceVersion);

         // A mismatch between the requested VMODL version and the one the VC reports causes the
         // first client to be shut down and replaced. The service instance content and version are
         // then fetched again with the new client. When the VC version cannot be mapped (null),
         // the first client is kept.
         if (serviceVmodlVersion != null) {
            if (commonMetaVersion == null
                  || !VcServiceUtil.areVersionsInSameRelease(commonMetaVersion,
                        serviceVmodlVersion)) {
               _logger.warn("We had used version "
                     + commonMetaVersion.getName()
                     + " when connecting to VC " + serviceUrl
                     + " but the VC itself reports that it has version "
                     + serviceVmodlVersion.getName() + ", so we'll "
                     + "discard the current connection and we'll connect "
                     + "again using the version which the VC has reported");

               shutdownVmomiClient(vmomiClientWrapper, serviceUrl);
               vmomiClientWrapper = null;

               Client reConnectVmomiClient = Client.Factory.createClient(address,
                     serviceVmodlVersion, clientConf);
               vmomiClientWrapper =
                     new ClientWithSharedHttpConfig(reConnectVmomiClient, httpConfigPool);
               final ServiceInstance stubContentBeforeSuccessfulLogin = VmomiClientHelper
                     .createStub(vmomiClientWrapper, ServiceInstance.class,
                           new ManagedObjectReference(/* type */"ServiceInstance",
                                 /* _value */"ServiceInstance",
                                 null /* serverGuid */),
                           VcServiceImpl.class.getClassLoader());

               serviceInstanceContent =
                     stubContentBeforeSuccessfulLogin.retrieveContent();
               if (serviceInstanceContent == null) {
                  throw new IllegalStateException("Null serviceInstanceContent returned for VC at " + serviceUrl);
               }
               // re-fetch service version with the new client
               serviceVersion = serviceInstanceContent.getAbout().getVersion();
            }
         }

         serviceGuid = serviceInstanceContent.getAbout().getInstanceUuid();
         // From here on, invocation log lines and the result interceptor identify the VC by its
         // guid as well as its URL.
         vcContextRef.set(serviceUrl + " (guid=" + serviceGuid + ", id=" + id + ")");

         final ManagedObjectReference serviceInstanceRef =
               new ManagedObjectReference(/* type */"ServiceInstance",
                     /* _value */"ServiceInstance", serviceGuid);

         // Unlike the bootstrap stub, this reference carries the VC guid, and it is the stub
         // exposed by getServiceInstance.
         serviceInstance = VmomiClientHelper.createStub(vmomiClientWrapper,
               ServiceInstance.class, serviceInstanceRef,
               VcServiceImpl.class.getClassLoader());

         // It is expected that the session manager managed object reference will
         // be set at this time on the service instance content object.
         //
         ManagedObjectReference sessionManagerRef = serviceInstanceContent
               .getSessionManager();
         sessionManager = VmomiClientHelper.createStub(vmomiClientWrapper,
               SessionManager.class, sessionManagerRef,
               VcServiceImpl.class.getClassLoader());

         // Falls back to "en" when the VC lists neither the requested locale nor a compatible one.
         // The chosen locale is passed to every login call.
         localeForVc = LocalizationUtil.selectSuitableSupportedLocale(
               initialLocale, sessionManager.getMessageLocaleList(),
               "en");
         if (!localeForVc.equals(initialLocale)) {
            _logger.warn("VC " + serviceUrl + " doesn't support the "
                  + "requested locale \"" + initialLocale + "\". "
                  + "Will use \"" + localeForVc + "\" instead.");
         }

         // Fetch all the ServiceEndpoint(s) that the VC knows of.
         //
         final ServiceEndpointEx[] fetchedEndpoints;
         // Endpoints are always fetched from VC for versions before 6.0. From 6.0 on, endpoints
         // from the login spec are preferred.
         if (!VcServiceUtil.is60VcOrLater(new Version(serviceVersion))) {
            fetchedEndpoints = fetchServiceEndpoints(serviceInstance, vmomiClientWrapper);
         } else {
            // For VC 6.0 or later, the endpoints given with the login spec
            // are kept; endpoints fetched from the VC are only added for
            // instance UUIDs which are not already known.
            //
            fetchedEndpoints =
                  adjustEndpointsForVC60OrLater(serviceEndpoints, serviceGuid,
                        serviceInstance, vmomiClientWrapper);
         }
         // The result is copied so the array held by the service is not shared with the login
         // spec. A null result becomes the shared empty array.
         if (fetchedEndpoints != null) {
            endPoints = Arrays.copyOf(fetchedEndpoints, fetchedEndpoints.length);
         } else {
            endPoints = ServiceEndpointEx.EMPTY_SERVICE_ENDPOINT_EX_ARRAY;
         }
      } catch (final Exception e) {
         shutdownVmomiClient(vmomiClientWrapper, serviceUrl);
         // Certificate validation failures arrive wrapped in different ways. They are unwrapped
         // and rethrown as CertificateValidationException so callers can tell SSL trust problems
         // from connection errors.
         if (e instanceof UndeclaredThrowableException) {
            final UndeclaredThrowableException undeclaredThrowableException =
                  (UndeclaredThrowableException) e;
            if (undeclaredThrowableException.getUndeclaredThrowable() instanceof CertificateValidationException) {
               errorTag = "sslError";
               throw (Exception) undeclaredThrowableException
                     .getUndeclaredThrowable();
            }
         } else if (e instanceof SslException || e instanceof InternalException) {
            if (e.getCause() instanceof CertificateValidationException) {
               errorTag = "sslError";
               // The cause for this exception was an SSL handshake error
               throw (Exception) e.getCause();
            }
         }

         errorTag = "connectError";
         throw e;
      }

      _logger.info("Vmomi initialization successful for VC " + serviceUrl + " (" + serviceGuid + ")" + ", locale=" + localeForVc);

      InitialProperties ip = new InitialProperties();
      ip._vmomiClient = vmomiClientWrapper;
      ip._serviceInstance = serviceInstance;
      ip._serviceInstanceContent = serviceInstanceContent;
      ip._endPoints = endPoints;
      ip._sessionManager = sessionManager;
      ip._serviceGuid = serviceGuid;
      ip._serviceVersion = serviceVersion;
      ip._errorCode = errorTag;
      ip._vcLocale = localeForVc;

      return ip;
   }

   /**
    * Selects endpoints suitable for VC 6.0 or later.
    *
    * <p>The method prefers the given endpoints over endpoints fetched from VC.
    *
    * @param depEndpoints  endpoints given with the login spec. Can be
    *                     null or empty.
    * @param serviceGuid  the instance UUID of the VC.
    * @param serviceInstance  the service instance used to fetch endpoints.
    * @param client  the client used to fetch endpoints.
    * @return the chosen endpoints; {@code depEndpoints} itself (possibly null)
    *    when no further endpoints are added.
    */
   private static ServiceEndpointEx[] adjustEndpointsForVC60OrLater(
         ServiceEndpointEx[] depEndpoints, String serviceGuid,
         ServiceInstance serviceInstance, Client client) {
      // If the login spec already has an endpoint for this VC, it is returned unchanged and
      // nothing is fetched.
      if (containsGuid(depEndpoints, serviceGuid)) {
         return depEndpoints;
      }
      final ServiceEndpointEx[] vcEndpoints = fetchServiceEndpoints(serviceInstance, client);
      if (vcEndpoints == null || vcEndpoints.length == 0) {
         return depEndpoints;
      }

      // Example: spec endpoints for guids A and B, VC reports B, C and one with no UUID. The
      // result is [C, A, B]: new VC endpoints first, then the spec endpoints. Endpoints without a
      // UUID are dropped.
      final List<ServiceEndpointEx> result = new ArrayList<ServiceEndpointEx>(10);
      for (final ServiceEndpointEx endpoint: vcEndpoints) {
         final String instanceUuid = endpoint.getInstanceUuid();
         if (instanceUuid == null) {
            continue;
         }
         if (!containsGuid(depEndpoints, instanceUuid)) {
            result.add(endpoint);
         }
      }
      if (result.size() == 0) {
         return depEndpoints;
      }
      // With no spec endpoints, only the new VC endpoints are returned. A null spec array is
      // returned as is when nothing new was found.
      if (depEndpoints == null) {
         return result.toArray(ServiceEndpointEx.EMPTY_SERVICE_ENDPOINT_EX_ARRAY);
      }
      if (depEndpoints.length > 0) {
         result.addAll(Arrays.asList(depEndpoints));
      }
      return result.toArray(ServiceEndpointEx.EMPTY_SERVICE_ENDPOINT_EX_ARRAY);
   }

   private static boolean containsGuid(ServiceEndpointEx[] endpoints, String guid) {
      // A null array or guid matches nothing.
      if (endpoints == null || guid == null) {
         return false;
      }
      for (ServiceEndpointEx endPoint : endpoints) {
         if (guid.equals(endPoint.getInstanceUuid())) {
            return true;
         }
      }
      return false;
   }

   /**
    * Listeners are keyed by the VC guid. Callers invoke this outside _lockObject.
    */
   private void notifyListeners() {
      if (_listenerRegistry == null) {
         return;
      }
      _listenerRegistry.notifyListeners(_serviceGuid);
   }

   /**
    * Returns false and leaves the state unchanged when isTransitionOk rejects the move. Callers
    * must hold _lockObject.
    */
   private boolean transitionAuthState(
         final AuthenticationState authenticationState) {
      boolean transitionOccurred = true;
      if (AuthenticationState.isTransitionOk(_authenticationState,
            authenticationState)) {
         final AuthenticationState oldState = _authenticationState;
         _authenticationState = authenticationState;
         if (_logger.isDebugEnabled()) {
            _logger.debug("VC " + getServiceUrl()
                  + " transitioned from authentication state " + oldState
                  + " to state " + _authenticationState);
         }
      } else {
         transitionOccurred = false;
      }
      return transitionOccurred;
   }

   /**
    * Conditional transition, used so a concurrent AUTHENTICATING or LOGGED_OUT state is not
    * overwritten. Callers must hold _lockObject.
    */
   private boolean transitionAuthStateIfStateIs(
         final AuthenticationState newState,
         final AuthenticationState state) {
      if (!state.equals(_authenticationState)) {
         return false;
      }
      return transitionAuthState(newState);
   }

   private static ServiceEndpointEx[] fetchServiceEndpoints(
         ServiceInstance serviceInstance, Client client) {
      // Any missing link (service instance, directory reference, stub or entries) yields the
      // shared empty array instead of null.
      if (serviceInstance == null) {
         return ServiceEndpointEx.EMPTY_SERVICE_ENDPOINT_EX_ARRAY;
      }
      ManagedObjectReference serviceDirRef = serviceInstance.retrieveInternalContent()
            .getServiceDirectory();
      if (serviceDirRef == null) {
         return ServiceEndpointEx.EMPTY_SERVICE_ENDPOINT_EX_ARRAY;
      }
      ServiceDirectory serviceDirectory = VmomiClientHelper.createStub(client, ServiceDirectory.class,
            serviceDirRef, VcServiceImpl.class.getClassLoader());
      if (serviceDirectory == null) {
         return ServiceEndpointEx.EMPTY_SERVICE_ENDPOINT_EX_ARRAY;
      }

      // Fetch the ServiceEndpoint(s)...
      //
      ServiceDirectory.ServiceEndpoint[] entries = serviceDirectory.queryServiceEndpointList();
      if (entries == null || entries.length == 0) {
         return ServiceEndpointEx.EMPTY_SERVICE_ENDPOINT_EX_ARRAY;
      }

      // ...and transform from se to seEx.
      //
      int len = entries.length;
      ServiceEndpointEx[] seExArray = new ServiceEndpointEx[len];
      for (int i = 0; i < len; i++) {
         seExArray[i] = ServiceEndpointEx.toServiceEndpointEx(entries[i]);
      }
      return seExArray;
   }

   /**
    * Carries the results of initializeVmomi back so the constructor can assign its final fields.
    */
   private static class InitialProperties {
      Client _vmomiClient;
      ServiceInstance _serviceInstance;
      ServiceInstanceContent _serviceInstanceContent;
      ServiceEndpointEx[] _endPoints;
      SessionManager _sessionManager;
      String _serviceGuid;
      String _serviceVersion;
      String _errorCode;
      String _vcLocale;
   }

   /**
    * Bridges VMOMI request retries to NotAuthenticatedCallback. Any failure other than
    * NotAuthenticated is never retried here.
    */
   private static class RequestRetryCallbackImpl implements RequestRetryCallback {
      // Volatile for thread visibility.
      private volatile VcServiceImpl _vcService;

      /**
       * Handles only NotAuthenticated errors on managed method invocations by
       * delegating to the {@link NotAuthenticatedCallback} of the wrapped
       * {@link VcServiceImpl} instance in order to perform the re-login.
       */
      @Override
      public boolean retry(Exception reason, InvocationContext ctx, int attemptNum) {
         if (_logger.isDebugEnabled()) {
            final ManagedMethod mm = ctx.getMethod();
            final String methodName =
                  (mm == null) ? "???" : mm.getName();
            _logger.debug("Will determine whether to retry managed method "
                  + methodName + " for moref " + ctx.getMoRef()
                  + ". The failure was " + reason.getClass().getName() + ": "
                  + reason.getMessage());
         }

         if (!(reason instanceof NotAuthenticated)) {
            _logger.debug("Will not retry because of the failure type");
            return false;
         }
         // This can happen when this callback instance is called before the
         // vc service instance has logged in.
         VcServiceImpl service = _vcService;
         if (service == null) {
            return false;
         }
         if (service._notAuthenticatedCb == null) {
            return false;
         }
         // The login count stored at invocation start tells whether a newer session already
         // exists. Without it (null), Integer.MAX_VALUE is used, so the invocation never counts as
         // stale and always falls through to the state check and the callback.
         Integer originalLoginCounter = (Integer)
               ctx.getInvocationContextObject(KEY_LOGIN_COUNT);
         int originalLC = (originalLoginCounter != null)?
               originalLoginCounter : Integer.MAX_VALUE;
         synchronized (service._lockObject) {
            // Example: an invocation began when the counter was 4 and another thread's login has
            // since raised it to 5. The call is retried on the new session without a further
            // login. Equal counts mean no login has happened since, so a re-login is needed.
            if (_vcService._loginCounter.get() > originalLC) {
               // A login has taken place since this invocation began, so it
               // is retried with the new session without another login.
               return true;
            }
            AuthenticationState authState = service._authenticationState;
            if (_logger.isDebugEnabled()) {
               _logger.debug("The VC " + _vcService._serviceUrl
                     + " authentication state is "
                     + authState);
            }
            if (AuthenticationState.LOGGED_OUT.equals(authState)) {
               // We are logged out, so we cannot attempt to re-login
               return false;
            }
            else {
               // Only AUTHENTICATED is moved back to NOT_AUTHENTICATED. If another login is
               // already AUTHENTICATING, the state is left alone, so a login started from the
               // callback joins the pending task in processLogin instead of starting a second one.
               service.transitionAuthStateIfStateIs(AuthenticationState.NOT_AUTHENTICATED,
                     AuthenticationState.AUTHENTICATED);
               if (_logger.isDebugEnabled()) {
                  _logger.debug("After the transition, the VC authentication state is: " + service._authenticationState);
               }
            }
         }
         // The callback runs after the lock is released. The re-login it performs goes through
         // processLogin and authenticate, which take _lockObject themselves, and other threads
         // must still be able to read the state meanwhile.
         boolean res = service._notAuthenticatedCb.retry(service);
         if (_logger.isDebugEnabled()) {
            _logger.debug("The NotAuthenticatedCallback returned: " + res);
         }
         return res;
      }
   }

   /**
    * Every remote call made through the proxy goes through ManagedObjectHandler, so it is counted
    * and blocked once logout starts.
    */
   private <T extends ManagedObject> T getProxy(T obj) {
      ValidationUtil.paramsNotNull(obj);

      ManagedObjectHandler<T> handler = new ManagedObjectHandler<T>(obj);

      ClassLoader cl = obj.getClass().getClassLoader();
      // The type is taken from the moRef, so that methods defined further up
      // the inheritance hierarchy can be invoked through reflection.
      Class<?> type = ManagedObjectUtil.getType(obj._getRef());

      return (T) Proxy.newProxyInstance(cl, new Class[] { type }, handler);
   }


   /**
    * An interface which called by the {@link VcServiceImpl} in case a
    * {@link NotAuthenticated} error is thrown by a VMOMI call. The client
    * application is expected to perform any login that is needed and to
    * return {@code true} in case re-login succeeded and a retry of the
    * original VMOMI call should be attempted, or {@code false}
    * otherwise.
    */
   public interface NotAuthenticatedCallback {
      boolean retry(VcServiceImpl vcService);
   }

   /**
    * The InvocationHandler used to return a proxy instance for a remote VMOMI
    * object stub obtained through this VcService instance.
    *
    * No VMOMI calls can be performed during or after logout.
    */
   private class ManagedObjectHandler<T extends ManagedObject> implements InvocationHandler {
      private final T _managedObject;

      ManagedObjectHandler(final T managedObject) {
         _managedObject = managedObject;
      }

      /**
       * Each call holds the blocking counter, so logout can wait for in-flight calls and refuse
       * new ones.
       */
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         // Every invocation is counted in the blocking counter, so that
         // logout can wait for pending calls.
         if (!_vmomiClientCounter.increment()) {
            _logger.info("Already logged out of VC: " + _logoutRecord.get());
            throw new NotAuthenticatedError();
         }
         // When the last argument is a Future, it is replaced with a
         // FutureWrapper which decrements the counter itself.
         boolean decrement = true;
         Object[] newArgs = args;
         int argsLength;
         if (newArgs != null && (argsLength = newArgs.length) > 0) {
            Object lastArg = args[argsLength -1];
            if (lastArg instanceof Future) {
               // With a Future as the last argument the call is asynchronous. The counter stays
               // held until the wrapper sees completion or cancellation, not until method.invoke
               // returns, so logout waits for the async result too.
               decrement = false;
               Future future = (Future) lastArg;
               FutureWrapper futureWrapper =
                  new FutureWrapper(future, _vmomiClientCounter, _managedObject, method);
               // Copied so the caller's argument array keeps its original Future.
               newArgs = Arrays.copyOf(newArgs, argsLength);
               // We pass the wrapper instead of the original future to the
               // method and then call that method as usual. Only the last
               // argument is checked for a Future.
               newArgs[argsLength -1] = futureWrapper;
            }
         }
         try {
            return method.invoke(_managedObject, newArgs);
         } catch(Exception e) {
            // Un-wrap the InvocationTargetException and rethrow its cause.
            Throwable th = e;
            // The reflective wrapper is removed so callers see the VMOMI fault or runtime
            // exception the stub threw.
            if (e instanceof InvocationTargetException) {
               th = e.getCause();
            }
            throw th;
         } finally {
            // Balance the blocking counter.
            if(decrement){
               _vmomiClientCounter.decrement();
            }
         }
      }
   }

   /*
    * Wraps a Future so that the blocking counter is decremented once the
    * invocation completes or is cancelled.
    */
   private class FutureWrapper<T> implements Future<T> {
      private final Future<T> _originalFuture;
      private final BlockingCounter _counter;
      private final AtomicBoolean _shouldDecrementedCounter = new AtomicBoolean(false);
      private final ManagedObject _managedObject;
      private final Method _method;

      public FutureWrapper(
            final Future<T> origFuture,
            final BlockingCounter counter,
            final ManagedObject managedObject,
            final Method method) {
         ValidationUtil.paramsNotNull(origFuture, counter, managedObject);
         _originalFuture = origFuture;
         _counter = counter;
         _method = method;
         _managedObject = managedObject;
      }

      private void decrementCounter() {
         // compareAndSet makes the decrement happen at most once, even if cancel and a set or
         // setException both complete for the same future.
         boolean decrementCounter = _shouldDecrementedCounter.compareAndSet(false, true);
         if (decrementCounter) {
            _counter.decrement();
         }
      }

      /**
       * The counter is released only when the cancel actually succeeds. Otherwise the completion
       * path (set or setException) releases it.
       */
      @Override
      public boolean cancel(final boolean b) {
         String opId = getOpIdFromRequestContext();
         _opIdLogger.warn("Canceling invocation of method " + _method + "' for " + getVcContext() + " for opId " + opId);
         boolean cancelled = _originalFuture.cancel(b);
         if (cancelled) {
            decrementCounter();
         }
         return cancelled;
      }

      @Override
      public boolean isCancelled() {
         return _originalFuture.isCancelled();
      }

      @Override
      public boolean isDone() {
         return _originalFuture.isDone();
      }

      @Override
      public T get() throws InterruptedException, ExecutionException {
         return _originalFuture.get();
      }

      @Override
      public T get(final long l, final TimeUnit timeUnit)
            throws InterruptedException, ExecutionException, TimeoutException {
         return _originalFuture.get(l, timeUnit);
      }

      /**
       * The decrement sits in finally, so logout can never wait on an invocation whose completion
       * threw.
       */
      @Override
      public void set(final T t) {
         try {
            _originalFuture.set(t);
         } finally {
            decrementCounter();
         }
      }

      @Override
      public void set() {
         try {
            _originalFuture.set();
         } finally {
            decrementCounter();
         }
      }

      @Override
      public void setException(final Exception e) {
         try {
            _originalFuture.setException(e);
         } finally {
            decrementCounter();
         }
      }

      /**
       * The opId is read from the stub's request context for the cancellation log line and may be
       * null.
       */
      @Nullable private String getOpIdFromRequestContext() {
         Stub stub = ((Stub) _managedObject);
         return (String)stub._getRequestContext().get("operationID");
      }
   }
}
