/*
 * Wraps one connection to a VC SDK endpoint. The constructor normalizes the URL, builds a VMOMI
 * client, and reads the service instance content, session manager, guid, version and service
 * endpoints; it does not log in. Logins go through processLogin, which uses an authentication
 * state and a single shared FutureTask, both guarded by _lockObject, so concurrent callers of the
 * same login type wait on one attempt. Managed objects are handed out as dynamic proxies that
 * count each in-flight call in a BlockingCounter, so logout can wait up to five minutes for those
 * calls before shutting the client down. Each request carries a snapshot of the login counter,
 * which the retry callback compares on NotAuthenticated faults to decide whether to resend the
 * request or ask the NotAuthenticatedCallback.
 */
package com.vmware.vise.vim.commons.vcservice.impl;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.version.internal.version7;
import com.vmware.vim.binding.vim.version.internal.version9;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.ext.AggregationInvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vim.vmomi.core.exception.InternalException;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.impl.VmodlVersionImpl;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.concurrent.BlockingCounter;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.debug.TimeMonitor;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.SSPIException;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NoHttpResponseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The VcService implementation. Each instance of this class maps to at most one actual vc service endpoint.
 * A VcService has an id. Note that this id is not the same as the identifier of the service at the vc endpoint.
 */
public class VcServiceImpl implements VcService {
   /**
    * Total attempts, the first one included. Only a failure with NoHttpResponseException in its
    * cause chain is retried, so attempts 1 and 2 may be retried and a failure on attempt 3 is
    * rethrown.
    */
   private static final int MAX_LOGIN_ATTEMPTS = 3;
   /**
    * Shared by every instance in the JVM, so each VcServiceImpl gets a distinct local id no matter
    * which VC it points at.
    */
   private static final AtomicInteger SERVICE_ID_GENERATOR = new AtomicInteger();
   static final Class<?> MN_VMODL_VERSION = version7.class;
   /**
    * When the VC reports exactly this API version, supportsLoginByToken returns false and login
    * falls through to the other methods.
    */
   private static final String MN_API_VERSION = "5.0";
   /**
    * Used as both the total and the per-route connection limit, so all five connections can go to
    * the single VC host.
    */
   private static final int CONNECTION_POOL_SIZE = 5;
   private static final String FLEX_CLIENT_VERSION = "flexClientVersion";
   /**
    * Socket timeout in milliseconds (600000 ms is 10 minutes), passed to setTimeoutMs.
    */
   private static final int SOCKET_TIME_OUT = 600000;
   /**
    * Static and public, so the HTTP clients of all instances share this one cached pool of worker
    * threads.
    */
   public static final ExecutorService threadPool = ThreadPoolFactory.newCachedThreadPool(new WorkerThreadFactory("vc-service-pool"));

   /**
    * With the unit below, logout waits at most 5 minutes for in-flight client uses to finish
    * before it shuts the client down.
    */
   private static final long CLIENT_TIMEOUT = 5;
   private static final TimeUnit CLIENT_TIMEOUT_TIME_UNIT = TimeUnit.MINUTES;

   /**
    * Key under which the request interceptor stores the login count current when a request starts;
    * RequestRetryCallbackImpl reads it back from the same invocation context.
    */
   private static final String KEY_LOGIN_COUNT = "vsphere.vcService.loginCount";
   
   private static final Log _logger = LogFactory.getLog(VcServiceImpl.class);   

   /**
    * Guards _authenticationState, _connectionInfo, _vmomiClient, _loginTask and _loginType; the
    * transition helpers expect the caller to hold it already.
    */
   private final Object _lockObject = new Object();
   /**
    * Counts in-flight uses of _vmomiClient: stub creation, endpoint queries and every proxied
    * call, including async calls until their future completes. logout blocks until it drops to
    * zero, and proxies treat a failed increment as "already logged out".
    */
   private final BlockingCounter _vmomiClientCounter = new BlockingCounter();
   /**
    * Holds the VC context string written at the end of logout; it is only used to say which VC had
    * logged out when a proxy call arrives afterwards.
    */
   private final AtomicReference<String> _logoutRecord = new AtomicReference<String>();   
   private Client _vmomiClient;
   private VcServiceConnectionInfo _connectionInfo;
   /**
    * Created with no owner; doLogin sets its back reference, so until a login has been attempted
    * it declines every retry.
    */
   private final RequestRetryCallbackImpl _retryCallback = new RequestRetryCallbackImpl();
   private AuthenticationState _authenticationState = AuthenticationState.NOT_AUTHENTICATED;
   private final LoginSpec _loginSpec;
   /**
    * Non-null only between processLogin starting a login and authenticate or
    * authenticateBySessionTicket recording the result; concurrent callers share it to wait for the
    * same outcome.
    */
   private FutureTask<VcServiceConnectionInfo> _loginTask;
   /**
    * Type of the login in progress; a request of a different type while AUTHENTICATING is rejected
    * instead of joining the task.
    */
   private LoginType _loginType;
   /**
    * Number of successful logins. Requests carry a snapshot of it, so a higher current value shows
    * that a newer session exists than the one a failing request used.
    */
   private final AtomicInteger _loginCounter = new AtomicInteger(0);
   
   private final VmodlContext _vmodlContext;
   private final ServiceInstance _serviceInstance;
   private final ServiceInstanceContent _serviceInstanceContent;
   private final ServiceEndpointEx[] _endPoints;
   private final SessionManager _sessionManager;
   
   private final String _serviceUrl;
   private final String _thumbprint;
   private final boolean _ignoreSslErrors;
   private final String _id;
   private final String _serviceGuid;
   private final String _serviceVersion;
   
   private final VcSessionListenerRegistry _listenerRegistry;
   private final Class<?> _version; 
   private final NotAuthenticatedCallback _notAuthenticatedCb;
   private final boolean _isSingleServerLogin;
   
   
   /**
    * Constructor
    */
   public VcServiceImpl(LoginSpec loginSpec) throws Exception {
      this(loginSpec, null, null);
   }
   
   /**
    * Constructor
    */
   public VcServiceImpl(LoginSpec loginSpec, 
         NotAuthenticatedCallback notAuthenticatedCb, 
         VcSessionListenerRegistry listenerRegistry) throws Exception {
      // Adds a fixed offset to the counter, so the first instance gets "3000001" and the second
      // "3000002". This local id is unrelated to the VC's guid.
      _id = String.valueOf(3000000 + SERVICE_ID_GENERATOR.incrementAndGet());
      
      _notAuthenticatedCb = notAuthenticatedCb;
      _loginSpec = loginSpec;
      // Adds a default scheme and "/sdk" path when they are missing; see constructServiceUrl.
      _serviceUrl = constructServiceUrl(_loginSpec.serviceUrl);
      _thumbprint = _loginSpec.thumbprint;
      _ignoreSslErrors = _loginSpec.ignoreSslThumbprint;
      
      // Uses version9 when the login spec names no VMODL version; this version is used for both
      // the client and getDeserializer.
      _version = (loginSpec.vmodlVersion != null) ?
         _loginSpec.vmodlVersion : version9.class;

      _listenerRegistry = listenerRegistry;
      
      VmodlContext vmodlContext = null;
      // getContext throws IllegalStateException until a context exists; in that case the context
      // is created here, loaded with the vim binding package.
      try {
         vmodlContext = VmodlContext.getContext();
      } catch(IllegalStateException ise) {
         vmodlContext = VmodlContext.initContext(new String[] {"com.vmware.vim.binding.vim"});
      }
      _vmodlContext = vmodlContext;
      
      // Network calls happen here: any connection or certificate error propagates out of the
      // constructor, so an instance only exists once the VC has been reached.
      InitialProperties initProps = initializeVmomi(_serviceUrl, _version, _ignoreSslErrors, _thumbprint, 
            loginSpec.sslTrustAnchor, _retryCallback, _loginSpec.isHostClient, _loginSpec.serviceDirectory, _loginCounter);
      
      _vmomiClient = initProps._vmomiClient;
      _serviceInstance = initProps._serviceInstance;
      _serviceInstanceContent = initProps._serviceInstanceContent;
      _endPoints = initProps._endPoints;
      _sessionManager = initProps._sessionManager;
      _serviceGuid = initProps._serviceGuid;
      _serviceVersion = initProps._serviceVersion;
      _isSingleServerLogin = loginSpec.isSingleServerLogin;
      
      
      // The starting connection info has no user session and a false connection state. Its session
      // cookie comes from the client binding, and every later info built during login carries this
      // cookie forward.
      UserSession userSession = null;
      String errorCode = initProps._errorCode;
      boolean connectionState = false;
      String sessionCookie = getSessionCookie(initProps._vmomiClient);
      _connectionInfo = new VcServiceConnectionInfo(userSession, errorCode,
            connectionState, sessionCookie);
   }

   public Class<?> getVmodlVersion() {
      return _version;
   }
   
   /**
    * @return The TLS/SSL certificate thumbprint of the VC
    */
   public String getThumbprint() {
      return _thumbprint;
   }
   
   /**
    * @return The apiVersion of the connected VC
    */
   private String getApiVersion() {
      // Returns null when the content is missing; supportsLoginByToken then treats the VC as not
      // being the "5.0" API.
      if (_serviceInstanceContent != null) {
         return _serviceInstanceContent.getAbout().getApiVersion();
      }
      return null;
   }
   
   /**
    * @return The service instance
    */
   public ServiceInstance getServiceInstance() {
      return _serviceInstance;
   }
   
   /**
    * @return The service instance's content
    */
   public ServiceInstanceContent getServiceInstanceContent() {
      return _serviceInstanceContent;
   }
   
   /**
    * @return An array of ServiceEndpoint for the VC
    */
   public ServiceEndpointEx[] getServiceEndPoints() {
      // Returns a copy, so callers can reorder or replace entries without touching the endpoints
      // cached at construction.
      return Arrays.copyOf(_endPoints, _endPoints.length);
   }
   
   /**
    * @return a deserializer that supports the loaded VMODL type classes
    */
   public Unmarshaller getDeserializer(){
      // Builds a fresh unmarshaller on each call, bound to the client-facing VMODL version chosen
      // in the constructor.
      VmodlVersionImpl clientFacingVersion = new VmodlVersionImpl(_version);
      return _vmodlContext.createQSResponseUnmarshaller(clientFacingVersion, null);
   }
   
   /**
    * @return The guid of the VC. An VC instance is guaranteed to have a unique guid
    */
   public String getServiceGuid() {
      return _serviceGuid;
   }

   /**
    * @return The service url of the VC
    */
   public String getServiceUrl() {
      return _serviceUrl;
   }
 
   /**
    * @return The version of the VC
    */
   public String getServiceVersion() {
      return _serviceVersion;
   }
   
   /**
    * @return The connection Info of current user session to the vc. Waits for a login in progress
    * to finish before returning.
    */
   public VcServiceConnectionInfo getConnectionInfo()  {
      // Blocks while a login is in progress and then returns whatever connection info is stored
      // once it ends.
      return getCurrentConnectionInfo();
   }
   
   /**
    * Login to VC
    * 
    * @return the connection info of the logged in session.
    * @throws Exception 
    */
   public VcServiceConnectionInfo login() throws Exception {
      return doLogin(LoginType.REGULAR, null);
   }

   /**
    * Points the retry callback at this instance before logging in, so NotAuthenticated failures on
    * later calls can reach the NotAuthenticatedCallback. The success log is skipped when
    * processLogin throws.
    */
   private VcServiceConnectionInfo doLogin(final LoginType loginType,
         final String ticket) throws Exception {
      _retryCallback._vcService = this;
      VcServiceConnectionInfo connInfo = processLogin(loginType, ticket);

      if (_logger.isInfoEnabled()) {
         _logger.info("Successfully logged in for session: "
               + SessionUtil.getHashedSessionId());
      }

      return connInfo;
   }
   
   /**
    * Builds the callable that performs one login, with retries. It dispatches on the login type,
    * and it retries only when the failure has NoHttpResponseException in its cause chain and fewer
    * than MAX_LOGIN_ATTEMPTS attempts have been made, sleeping 100 ms in between. Each attempt
    * calls authenticate or authenticateBySessionTicket afresh, and those record the state and
    * connection info of that attempt themselves.
    */
   private FutureTask<VcServiceConnectionInfo> createLoginTask(final LoginType loginType, 
         final String ticket) {
      Callable<VcServiceConnectionInfo> callable = new Callable<VcServiceConnectionInfo>() {
         
         @Override
         public VcServiceConnectionInfo call() throws Exception {
            VcServiceConnectionInfo connInfo = null;
            int loginAttempts = 1;
            while (true) {
               try {
                  if (loginType == LoginType.REGULAR) {
                     connInfo = authenticate();
                  } else if (loginType == LoginType.TICKET){
                     connInfo = authenticateBySessionTicket(ticket);
                  } else {
                     throw new UnsupportedOperationException("Unsupported loginType: " + loginType);
                  }
                  if (_logger.isInfoEnabled()) {
                     _logger.info("logged in VC with id " + _id);
                  }
                  break;
               } catch (Exception e) {
                  // Example: attempt 1 fails with no HTTP response, so it sleeps and tries attempt
                  // 2; attempt 2 fails the same way, so it tries attempt 3; attempt 3 fails, 3 < 3
                  // is false, and the exception is rethrown.
                  if (loginAttempts < MAX_LOGIN_ATTEMPTS
                        && ExceptionUtil.isCausedBy(e, NoHttpResponseException.class)) {
                     if (_logger.isWarnEnabled()) {
                        _logger.warn("Login attempt to VC " + _serviceUrl + " failed. Will retry.", e);
                     }
                     try {
                        Thread.sleep(100);
                     } catch (InterruptedException ie) {
                        _logger.info("Retry aborted due to interruption.");
                        Thread.currentThread().interrupt();
                        throw e;
                     }
                     ++loginAttempts;
                  } else {
                     throw e;
                  }
               }
            }
            return connInfo;
         }
      };
      return new FutureTask<>(callable);
   }
   
   /**
    * Drops the user session and error code but keeps the old session cookie, so readers during a
    * new login do not see the previous session as current.
    */
   private static VcServiceConnectionInfo getResetConnectionInfo(
         VcServiceConnectionInfo oldConnInfo) {
      UserSession userSession = null;
      String errorCode = "noError";
      boolean connectionState = false;
      String sessionCookie = oldConnInfo.getSessionCookie();
      return new VcServiceConnectionInfo(userSession, errorCode,
            connectionState, sessionCookie);
   }   
   
   /**
    * Decides under the lock whether to start, join or refuse a login. LOGGED_OUT always refuses,
    * AUTHENTICATED returns the stored info without a network call, and AUTHENTICATING with another
    * login type refuses. Only the caller that moves the state from NOT_AUTHENTICATED to
    * AUTHENTICATING runs the task; every other caller waits on task.get().
    */
   private VcServiceConnectionInfo processLogin(
         final LoginType loginType,
         final String ticket) throws Exception {
      
      VcServiceConnectionInfo connInfo = null;
      FutureTask<VcServiceConnectionInfo> task = null;
      boolean executeTask = false;

      synchronized (_lockObject) {
         if (AuthenticationState.LOGGED_OUT.equals(_authenticationState)) {
            // Shouldn't login if already logged out
            _logger.error("Already logged out");
            String userMsg = MixedUtil.getLocalizedString("vcService.cannotLogin");
            throw new IllegalStateException(userMsg);
         } else if (AuthenticationState.AUTHENTICATED.equals(_authenticationState)) {
            return _connectionInfo;
         } else if (AuthenticationState.AUTHENTICATING.equals(_authenticationState)
                  && !loginType.equals(_loginType)) {
            String userMsg = MixedUtil.getLocalizedString("vcService.cannotLogin");
            throw new IllegalStateException(userMsg);
         }
         
         // Proceed to login
         if (AuthenticationState.NOT_AUTHENTICATED.equals(_authenticationState)) {
            transitionAuthState(AuthenticationState.AUTHENTICATING);
            // Resets the connection info before the state is visible as AUTHENTICATING, so
            // getCurrentConnectionInfo callers waiting on the task never see the old user session
            // afterwards.
            _connectionInfo = getResetConnectionInfo(_connectionInfo);
            _loginTask = createLoginTask(loginType, ticket);
            _loginType = loginType;
            executeTask = true;
         }

         task = _loginTask;
      }
      // The task runs on the caller's thread, outside the lock, so other threads can still read
      // state and join the same task while the network login runs.
      if (executeTask) {
         task.run();
      }
      // FutureTask.get wraps any exception from the login in an ExecutionException, so callers of
      // login and loginBySessionTicket receive that wrapper, not the fault itself.
      connInfo = task.get();
      return connInfo;
   }
   
   /**
    * Chooses one login method in this order: clone-session ticket, token (only if
    * supportsLoginByToken and a token is set), SSPI (only for single-server login, otherwise
    * SSPIException), then username and password. Known faults are mapped to error codes, and other
    * exceptions keep "noError". The result is stored before the failure is rethrown, so
    * getConnectionInfo shows the error code even though the login throws.
    */
   private VcServiceConnectionInfo authenticate() throws Exception {
      
      String errorCode = "noError";
      // note: if connectionState is true then userSession should be non-null and vice versa
      UserSession userSession = null;
      Exception loginFailedEx = null;
      
      try {
         if (!StringUtil.isNullOrEmpty(_loginSpec.cloneSessionTicket)) {
            userSession = loginByCloneTicket(_loginSpec.cloneSessionTicket);
         } else if (supportsLoginByToken() && (_loginSpec.token != null)) {
            userSession = loginByToken();
         } else if (!StringUtil.isNullOrEmpty(_loginSpec.base64SspiToken)) {
            if (!_loginSpec.isSingleServerLogin) {
               throw new SSPIException(_serviceUrl);
            }
            userSession = loginBySspi(_loginSpec.base64SspiToken);
         } else {
           userSession = loginByUsername();
         }
      } catch (NoPermission np) {
         errorCode = "noPermission";
         loginFailedEx = np;
      } catch (InvalidLogin il) {
         errorCode = "invalidCredentials";
         loginFailedEx = il;
      } catch (SSPIException sspi) {
         errorCode = "sspiError";
         loginFailedEx = sspi;
      } catch (Exception e) {
         loginFailedEx = e;
      }

      VcServiceConnectionInfo connInfo = null;
      // Records the outcome atomically with the state change and clears the shared task, so the
      // next processLogin after a failure starts a new attempt.
      synchronized (_lockObject) {
         boolean connectionState = false;
         if (userSession != null) {
            connectionState = true;
            transitionAuthState(AuthenticationState.AUTHENTICATED);
            _loginCounter.incrementAndGet();
         } else {
            transitionAuthState(AuthenticationState.NOT_AUTHENTICATED);
         }
         
         String sessionCookie = _connectionInfo.getSessionCookie();
         connInfo = new VcServiceConnectionInfo(userSession, errorCode,
               connectionState, sessionCookie);
         _connectionInfo = connInfo;
         // Credentials are cleared only after a session exists, so a failed attempt can still be
         // retried with the same username and password.
         if (userSession != null) {
            _loginSpec.userName = null;
            _loginSpec.password = null;
         }
         _loginTask = null;
         _loginType = null;
      }
      // Listeners are notified outside the lock, so listener code never runs while _lockObject is
      // held.
      if (userSession != null) {
         notifyListeners();
      }
      if (loginFailedEx != null) {
         throw loginFailedEx;
      }
      return connInfo;
   }
   
   public VcServiceConnectionInfo loginBySessionTicket(String ticket) throws Exception {
      return doLogin(LoginType.TICKET, ticket);
   }
   
   /**
    * Logs in with a session ticket through the session manager, and records state exactly as
    * authenticate does. Unlike authenticate it sets no specific error code, so a failure is
    * reported only through the rethrown exception.
    */
   private VcServiceConnectionInfo authenticateBySessionTicket(final String ticket) throws Exception {
      
      // note: if connectionState is true then userSession should be non-null and vice versa
      UserSession userSession = null;
      Exception loginFailedException = null;
      try {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Sending loginBySessionTicket request to vc - " + _serviceUrl);
         }
         userSession = _sessionManager.loginBySessionTicket(ticket);
         if (_logger.isDebugEnabled()) {
            _logger.debug("loginBySessionTicket successful on vc " +  _serviceUrl);
         }
      } catch (Exception e) {
         loginFailedException = e;
      }
      
      VcServiceConnectionInfo connInfo = null;
      synchronized (_lockObject) {
         String errorCode = "noError";
         boolean connectionState = false;
         if (userSession != null) {
            connectionState = true;
            transitionAuthState(AuthenticationState.AUTHENTICATED);
            _loginCounter.incrementAndGet();
         } else {
            transitionAuthState(AuthenticationState.NOT_AUTHENTICATED);
         }
         
         String sessionCookie = _connectionInfo.getSessionCookie();
         connInfo = new VcServiceConnectionInfo(userSession, errorCode,
               connectionState, sessionCookie);
         _connectionInfo = connInfo;
         _loginTask = null;
         _loginType = null;
      }
      if (userSession != null) {
         notifyListeners();
      }
      if (loginFailedException != null) {
         throw loginFailedException;
      }
      return connInfo;
   }
   
   private UserSession loginBySspi(String base64SspiToken) throws Exception {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Sending loginBySSPI request to vc - " + _serviceUrl);
      }
      // Sends the base64 SSPI token together with the locale from the login spec.
      UserSession userSession = _sessionManager.loginBySSPI(base64SspiToken, _loginSpec.locale);
      if (_logger.isDebugEnabled()) {
         _logger.debug("loginBySSPI successful on vc " +  _serviceUrl);
      }   
      return userSession;
   }

   private UserSession loginByUsername() throws Exception {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Logging into vc using username - " + _serviceUrl + " (" + _serviceGuid + ")");
      }
      // Writes the formatted name back into the login spec, so the spec keeps the converted form
      // for any later attempt.
      _loginSpec.userName = formatUsername(_loginSpec.userName);
      UserSession userSession = _sessionManager.login(_loginSpec.userName,  _loginSpec.password, _loginSpec.locale);
      if (_logger.isDebugEnabled()) {
         _logger.debug("loginByUsername successful on vc " +  _serviceUrl);
      }
      return userSession;
   }

   private String formatUsername(String username) {
      //check whether it ends with netbios domain
      int domainIndex = username.indexOf("@");
      if (domainIndex == -1) {
         //not netbios domain format. return the user name as it is
         return username;
      }
      
      _logger.debug("Username is in netbios format - " + username);
      //in netbios domain, last element is netbios domain name
      String netbiosDomainName = username.substring(domainIndex + 1);
      String userId = username.substring(0, domainIndex);
      
      //now format the user in the format accepted by vsphere i.e. domain_name\\user_name
      String formattedUserName = netbiosDomainName + "\\" + userId;
      _logger.debug("Username is now transformed to Netbios format - " + formattedUserName);
      return formattedUserName;
   }  
   
   /**
    * Signs the login request by putting the private key and token from the login spec into the
    * session manager stub's request context. If the VC answers NotSupported, it throws
    * SSPIException when an SSPI token is present, otherwise it falls back to username login. Other
    * faults propagate to authenticate.
    */
   private UserSession loginByToken() throws Exception {
      UserSession userSession = null;
      try {
         RequestContextImpl rCtx = new RequestContextImpl();
         rCtx.setSignInfo(new SignInfoImpl(_loginSpec.privateKey, _loginSpec.token));
         ((Stub)_sessionManager)._setRequestContext(rCtx);
         if (_logger.isDebugEnabled()) {
            _logger.debug("Logging into vc using Saml token - " + _serviceUrl + " (" + _serviceGuid + ")");
         }
         userSession = _sessionManager.loginByToken(_loginSpec.locale);
         _logger.info("loginByToken successful on vc " + _serviceUrl);
         return userSession;
      } catch (NotSupported ns) {
         _logger.debug("Login by token is not supported on the vc " +  _serviceUrl);
      }
      if (!StringUtil.isNullOrEmpty(_loginSpec.base64SspiToken)) {
         throw new SSPIException(_serviceUrl);
      }
      return loginByUsername();
   }
   
   private UserSession loginByCloneTicket(String cloneSessionTicket) throws Exception {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Sending cloneSession request to vc - " + _serviceUrl);
      }      
      // Exchanges the clone ticket for a new session on this client.
      UserSession userSession = _sessionManager.cloneSession(cloneSessionTicket);
      if (_logger.isDebugEnabled()) {
         _logger.debug("cloneSession successful on vc " + _serviceUrl);
      }
      return userSession;
   }
   
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference ref) {
      if (ref == null) {
         return null;
      }
      Class type = VmodlTypeMap.Factory.getTypeMap().getVmodlType(ref.getType()).getTypeClass();
      
      Client client = null;
      synchronized (_lockObject) {
         if (AuthenticationState.LOGGED_OUT.equals(_authenticationState)) {
            _logger.error("Client is already logged out");
            return null;
         } 
         client = _vmomiClient;
      }
      if (client == null) {
         _logger.error("Vmomi client is not initialized.");
         return null;
      }
      _vmomiClientCounter.increment();
      try {
         ManagedObject stub = client.createStub(type, ref);
         return (T) getProxy(stub);
      } finally {
         _vmomiClientCounter.decrement();
      }
   }
   
   /**
    * Order matters. First, under the lock, the state moves to LOGGED_OUT, the connection info is
    * emptied (including the cookie), and the client field is cleared so new getManagedObject calls
    * return null. Then it waits for in-flight uses, logs the session out on the server, and
    * finally shuts the client down. Failures are logged, never thrown.
    */
   public void logout() {
      String vcContext = getVcContext();
      if (_logger.isInfoEnabled()) {
         _logger.info("Logging out of VC " + vcContext);
      }
      VcServiceConnectionInfo connInfo = null;
      Client client = null;
      TimeMonitor timer = new TimeMonitor();
      timer.init();
      boolean success = false;
      synchronized(_lockObject) {
         // success is false when isTransitionOk rejects the move to LOGGED_OUT; logout still
         // continues and only logs a warning.
         success = transitionAuthState(AuthenticationState.LOGGED_OUT);
         client = _vmomiClient;
         connInfo = new VcServiceConnectionInfo(null, "noError",
               false, null);
         _connectionInfo = connInfo;
         _vmomiClient = null;
      }
      if (!success) {
         _logger.warn("Logging out of VcService that was not authenticated.");
      }
      try {
         // Skipped when the client is already null, for example on a second logout. A false result
         // means the wait timed out or was interrupted, and shutdown goes ahead anyway.
         if (client != null && !_vmomiClientCounter.blockUntilEmpty(CLIENT_TIMEOUT, CLIENT_TIMEOUT_TIME_UNIT)) {
            _logger.warn("Timed out or interrupted while waiting for clients to release.");
         }
      } catch (Exception e) {
         if (_logger.isErrorEnabled()) {
            String message = String.format("Error waiting for clients to be released %1s.", _serviceUrl);
            _logger.error(message, e);
         }
      }
      try {
         // The server-side logout uses the session manager stub bound to the client, so it has to
         // happen before client.shutdown below.
         if (_sessionManager != null) {
            _sessionManager.logout();
         }
      } catch (NotAuthenticated na) {
         if (_logger.isWarnEnabled()) {
            _logger.warn("NotAuthenticated error when logging out on session - " + SessionUtil.getHashedSessionId());
         }
      } catch (Exception e) {
         if (_logger.isErrorEnabled()) {
            String message = String.format("Error when logging out session manager for vc %1s.", _serviceUrl);
            _logger.error(message, e);
         }
      }
      
      try {
         if (client != null) {
            client.shutdown();
         }
      } catch (Exception e) {
         if (_logger.isErrorEnabled()) {            
            String message = String.format("Error stopping vmomi client at service url %1s.", _serviceUrl);
            _logger.error(message, e);
         }
      }

      // Stored last, so proxy calls rejected after logout can name this VC in their log message.
      _logoutRecord.set(vcContext);
      timer.logTime("VcServiceImpl logout");
   }
   
   /**
    * False for single-server login or when the VC reports API version "5.0"; in every other case,
    * including missing service content, it returns true.
    */
   public boolean supportsLoginByToken() {
      return (!_isSingleServerLogin && !MN_API_VERSION.equals(getApiVersion()));
   }
   
   /**
    * Queries the endpoints again on the current client instead of returning the cached array. Like
    * getManagedObject, it returns null after logout or without a client and holds the usage
    * counter for the duration of the query.
    */
   public ServiceDirectory.ServiceEndpoint[] fetchServiceEndpoints() {
      Client client = null;
      synchronized (_lockObject) {
         if (AuthenticationState.LOGGED_OUT.equals(_authenticationState)) {
            _logger.error("Client is already logged out");
            return null;
         } 
         client = _vmomiClient;
      }
      if (client == null) {
         _logger.error("Vmomi client is not initialized.");
         return null;
      }
      _vmomiClientCounter.increment();
      try {
         return fetchServiceEndpoints(_loginSpec.serviceDirectory, _serviceVersion, _serviceInstance, client);
      } finally {
         _vmomiClientCounter.decrement();
      }
   }

   /**
    * Waits for any login in progress before reading the connection state.
    */
   public Boolean getConnectionState() {
      VcServiceConnectionInfo connInfo = getCurrentConnectionInfo();
      return connInfo.getConnectionState();
   }
   
   public String getErrorCode() {
      VcServiceConnectionInfo connInfo = getCurrentConnectionInfo();
      return connInfo.getErrorCode();
   }
      
   /**
    * Reads the cookie under the lock without waiting for a login in progress.
    */
   public String getSessionCookie() {
      synchronized (_lockObject) {
         return _connectionInfo.getSessionCookie();
      }
   }
   
   public UserSession getUserSession() {
      VcServiceConnectionInfo connInfo = getCurrentConnectionInfo();
      return connInfo.getUserSession();
   }
   
   public Client getVmomiClient() {
      synchronized (_lockObject) {
         return _vmomiClient;
      }
   }
   
   /**
    * Returns the stored info right away unless a login is in progress; in that case it waits on
    * the shared task. Login failures are only logged, with NoPermission logged at info level
    * because it is an ordinary refused login. The stored info is then re-read under the lock,
    * because a logout during the wait may have replaced it.
    */
   private VcServiceConnectionInfo getCurrentConnectionInfo() {
      VcServiceConnectionInfo connInfo = null;
      FutureTask<VcServiceConnectionInfo> task = null;
      
      synchronized (_lockObject) {
         if (!AuthenticationState.AUTHENTICATING.equals(_authenticationState)) {
            // Already logged in, already logged out, or not authenticated.
            return _connectionInfo;
         }
         task = _loginTask;
      }
      try {
         connInfo = task.get();
      } catch (ExecutionException e) {
         if (e.getCause() instanceof NoPermission) {
            // This is a normal state. User did not log in properly.
            if (_logger.isInfoEnabled()) {
               _logger.info("NoPermission error when logging in to vc - " + _serviceUrl);
            }
         } else if (_logger.isErrorEnabled()) {
            _logger.error("Error while waiting for login: " + e);
         }
      } catch (Exception e) {
         if (_logger.isErrorEnabled()) {
            _logger.error("Error while waiting for login: " + e);
         }
      }
      synchronized (_lockObject) {
         // The connInfo above does not necessarily represent the latest VcServiceConnectionInfo.
         // Can be updated if logout was called while logging in the above code.
         // Hence, always return what's internally stored.
         connInfo = _connectionInfo;
      }

      return connInfo;
   }
   
   /**
    * Builds a log label from the URL, guid, local id and the hashed HTTP session and client ids of
    * the session found on the current thread.
    */
   private String getVcContext() {
      HttpSession session = SessionUtil.getHttpSession();
      String httpSessionId = SessionUtil.getHashedSessionId(session);
      String clientGuid = SessionUtil.getHashedClientId(session);

      return _serviceUrl + " (guid " + _serviceGuid + ", id " + _id
            + ", sessionID " + httpSessionId + ", clientId " + clientGuid + ")";   
   }
   
   /**
    * Returns the session id of the client's binding, or null when there is no client or reading it
    * fails; failures are logged.
    */
   private static String getSessionCookie(Client vmomiClient) {
      if (vmomiClient == null) {
         return null;
      }
      try {
         return vmomiClient.getBinding().getSession().getId();
      } catch (Exception e) {
         _logger.error("Error in getSessionCookie", e);
      }
      
      return null;
   }
   
   /**
    * Fetches "/client/clients.xml" under the service URL from VcServiceUtil, using the SSL-secured
    * HTTP client. When SSL errors are ignored, every "https" in the URL is replaced with "http".
    * Any failure is logged and yields null.
    */
   private String downloadClientXml() {
      String clientXml = null;
      String clientXmlUrl = VcServiceUtil.getServiceUrl(this) + "/client/clients.xml";
      try {
         if (_ignoreSslErrors) {
            clientXmlUrl = clientXmlUrl.replace("https", "http");
         }
         if (_logger.isDebugEnabled()) {
            _logger.debug("Downloading client xml from - " + clientXmlUrl);
         }
         clientXml = VcServiceUtil.getSslSecuredHttpClient(this).executeMethod(clientXmlUrl, null, null);
         if (_logger.isDebugEnabled()) {
            _logger.debug("Client xml downloaded successfully from - " + clientXmlUrl);
         }
      } catch (Exception e) {
         _logger.error("Error when downloading client's xml at " + clientXmlUrl, e);
      }
      return clientXml;
   }

   /**
    * Returns the text of the first flexClientVersion element, or null for empty input, an
    * unparsable document or a missing element.
    */
   private String parseClientXml(String clientXml) {
      if (StringUtil.isNullOrEmpty(clientXml)) {
         return null;
      }

      Document doc = XMLUtil.parseXml(clientXml);
      if (doc == null) {
         _logger.error("Client xml is null.");
         return null;
      }
      
      NodeList flexClientVersionList = doc.getElementsByTagName(FLEX_CLIENT_VERSION);
      if (flexClientVersionList.getLength() == 0) {
         return null;
      }

      Element flexClientVersion = (Element) flexClientVersionList.item(0);
      if (flexClientVersion == null) {
         return null;
      }
      
      String version = XMLUtil.getTagValue(flexClientVersion);
      return version;
   }
   
   private String constructServiceUrl(String serviceUrl) {
      if (serviceUrl.indexOf("://") == -1) {
         // URL doesn't contain protocol. Defaults to https
         serviceUrl = "https://" + serviceUrl;
      }
      if (serviceUrl.indexOf("/sdk") == -1) {
         serviceUrl += "/sdk";
      }
      return serviceUrl.trim();
   }
   
   /**
    * Builds the HTTP configuration (pool size, timeout, TLS trust, retry callback and a
    * login-count interceptor) and creates the client. It then reads the root ServiceInstance
    * content, session manager, guid, version and endpoints. On any failure the client is shut down
    * and the exception rethrown, with certificate validation errors unwrapped so callers see
    * CertificateValidationException directly.
    */
   private static InitialProperties initializeVmomi(String vcUrl, 
         Class<?> vmodlVersion, 
         boolean ignoreSslThumbprint, 
         String thumbprint,  
         String sslTrustAnchor, 
         RequestRetryCallback retryCallback,
         boolean isHostClient, 
         com.vmware.vise.vim.commons.vcservice.ServiceDirectory serviceDirectory,
         final AtomicInteger loginCounter) throws Exception{
      _logger.info("Initializing vmomi for vc - " + vcUrl + " at VMODL version " + vmodlVersion.getCanonicalName());
      
      Client client = null;
      ServiceInstance serviceInstance = null;
      ServiceInstanceContent serviceInstanceContent = null;
      SessionManager sessionManager = null;
      
      String serviceGuid = null;
      String serviceVersion = null;
      String errorCode = "noError";
      
      ServiceEndpointEx[] endPoints;
      try {
         // set number of connections at 5
         ClientHttpConfigurationImpl httpConfig = new ClientHttpConfigurationImpl();
         httpConfig.setMaxConnections(CONNECTION_POOL_SIZE);
         httpConfig.setDefaultMaxConnectionsPerRoute(CONNECTION_POOL_SIZE);
         httpConfig.setTimeoutMs(SOCKET_TIME_OUT);
         
         URI uri = URI.create(vcUrl);

         KeyStore trustedKeyStore = null;
         // Loads the PEM trust anchor into an empty in-memory JKS keystore under a single alias.
         // If that fails, trustedKeyStore stays null and the thumbprint check below is used
         // instead.
         if (sslTrustAnchor != null) {
            try {
               X509Certificate sslCa = (X509Certificate) CertificateUtil.generateCertificate(sslTrustAnchor);
               trustedKeyStore = KeyStore.getInstance("JKS");
               trustedKeyStore.load(null);
               KeyStore.TrustedCertificateEntry trust = new KeyStore.TrustedCertificateEntry(sslCa);
               trustedKeyStore.setEntry("SslTrustAnchor", trust, null);
            } catch (Exception e) {
               _logger.error("Error when creating VC certificate keystore", e);
            }
         }
         // A trust store takes precedence over thumbprint checking. When SSL thumbprint checks are
         // ignored, neither a trust store nor a verifier is installed on the configuration.
         if (!ignoreSslThumbprint) {
            if (trustedKeyStore != null) {
               httpConfig.setTrustStore(trustedKeyStore);
            } else {
               SslThumbprintVerifier sslVerifier = new SslThumbprintVerifier();
               sslVerifier.setThumbprint(thumbprint);
               httpConfig.setThumbprintVerifier(sslVerifier);
            }
         }
         HttpClientConfiguration hcConfig = HttpClientConfiguration.Factory.newInstance();
         hcConfig.setExecutor(threadPool);
         hcConfig.setHttpConfiguration(httpConfig);
         hcConfig.setRequestRetryCallback(retryCallback);
         
         AggregationInvocationInterceptor aggregationInterceptor = new AggregationInvocationInterceptor();
         hcConfig.setInvocationInterceptor(aggregationInterceptor);
         // Stamps each request with the login count current when it starts.
         // RequestRetryCallbackImpl compares that snapshot with the live counter to tell whether a
         // newer session already exists.
         aggregationInterceptor.addInvocationInterceptor(new InvocationInterceptor() {
            
            @Override
            public void completeInvocation(InvocationContext context, boolean success) {
               // intentionally left blank
            }
            
            @Override
            public void beginInvocation(InvocationContext context) {
               context.putInvocationContextObject(KEY_LOGIN_COUNT, loginCounter.get());
            }
         });
         
         client = Client.Factory.createClient(uri, vmodlVersion, hcConfig);
         
         // 1. Get the service instance
         String type = "ServiceInstance";
         String value = "ServiceInstance"; 
         String serverGuid = null;

         ManagedObjectReference serviceInstanceRef = new ManagedObjectReference();
         serviceInstanceRef.setType(type);
         serviceInstanceRef.setValue(value);
         serviceInstanceRef.setServerGuid(serverGuid); 
         
         serviceInstance = (ServiceInstance)client.createStub(ServiceInstance.class, serviceInstanceRef);
         serviceInstanceContent = serviceInstance.retrieveContent();
         
         // 2. sessionManager
         ManagedObjectReference sessionManagerRef = serviceInstanceContent.getSessionManager();
         sessionManager = (SessionManager)client.createStub(SessionManager.class, sessionManagerRef);
         
         // 3. service guid
         try {
            serviceGuid = serviceInstanceContent.getAbout().getInstanceUuid();
         } catch (Exception e) {
            _logger.error("Error attempting to invoke getInstanceUuId", e);
         }

         // 4. initialize the service instance ref
         ManagedObjectReference pServiceInstanceRef = serviceInstance._getRef();
         pServiceInstanceRef.setServerGuid(serviceGuid);
         
         // 5. service version
         if (serviceInstanceContent != null) {
            serviceVersion = serviceInstanceContent.getAbout().getVersion();
         }

         // 6. Endpoints
         ServiceEndpointEx[] epts = fetchServiceEndpoints(serviceDirectory, serviceVersion, serviceInstance, client);
         endPoints = Arrays.copyOf(epts, epts.length);

      } catch (Exception e) {
         // Shuts the partly built client down so a failed construction leaves no open connections
         // behind.
         if (client != null) {
            client.shutdown();
         }
         // Dynamic-proxy stubs can wrap checked faults in UndeclaredThrowableException, and the
         // client can wrap them in SslException or InternalException; in both cases a certificate
         // failure is rethrown unwrapped.
         if (e instanceof UndeclaredThrowableException) {
            Throwable cause = ((UndeclaredThrowableException)e).getUndeclaredThrowable();
            if (cause instanceof CertificateValidationException) {
               errorCode = "sslError";
               throw (CertificateValidationException)cause;
            }
         } else if ((e instanceof SslException || e instanceof InternalException) && e.getCause() instanceof CertificateValidationException) {
            errorCode = "sslError";
            throw (CertificateValidationException)e.getCause();
         }
         
         errorCode = "connectError";
         throw e;
         
      }
      
      _logger.info("Vmomi initialization successful for vc - " + vcUrl);
      
      InitialProperties initProps = new InitialProperties();
      initProps._vmomiClient = client;
      initProps._serviceInstance = serviceInstance;
      initProps._serviceInstanceContent = serviceInstanceContent;
      initProps._endPoints = endPoints;
      initProps._sessionManager = sessionManager;
      initProps._serviceGuid = serviceGuid;
      initProps._serviceVersion = serviceVersion;
      initProps._errorCode = errorCode;

      return initProps;
   }   
   
   /**
    * Returns true, meaning the endpoints are queried from the VC itself, when no proxy directory
    * is given, when the version is not OP or later, or when the version cannot be parsed, for
    * example when it is null.
    */
   private static boolean useVcServiceDirectory(String vcVersion,
         com.vmware.vise.vim.commons.vcservice.ServiceDirectory serviceDirectory) {
      boolean result;
      try {
         result = serviceDirectory == null ||
                  !VcServiceUtil.isOPVcOrLater(new Version(vcVersion));
      } catch (Exception e) {
         result = true;
      }
      return result;
   }
   
   private void notifyListeners() {
      if (_listenerRegistry == null) {
         return;
      }

      // Notifies the registry with the guid of this VC, after a successful login only.
      _listenerRegistry.notifyListeners(_serviceGuid);
   }
   
   /**
    * Make sure {@code _lockObject} is locked when this is called.
    */
   private boolean transitionAuthState(AuthenticationState nextAuthState) {
      if (AuthenticationState.isTransitionOk(_authenticationState, nextAuthState)) {
         AuthenticationState previousAuthState = _authenticationState;
         _authenticationState = nextAuthState;
         if (_logger.isDebugEnabled()) {
            _logger.debug("VC " + getServiceUrl() + " transitioned from authentication state " 
                  + previousAuthState + " to state " + nextAuthState);
         }      
         return true;
      }
      return false;
   }
   
   /**
    * Make sure {@code _lockObject} is locked when this is called.
    */
   private boolean transitionAuthStateIfStateIs(AuthenticationState nextAuthState, AuthenticationState prerequisiteAuthState) {
      if (!prerequisiteAuthState.equals(_authenticationState)) {
         return false;
      }

      return transitionAuthState(nextAuthState);
   }
   
   
   /**
    * Uses the proxy service directory for newer VCs. If that query throws, it logs a warning and
    * queries the VC's own service directory instead.
    */
   private static ServiceEndpointEx[] fetchServiceEndpoints(
         com.vmware.vise.vim.commons.vcservice.ServiceDirectory serviceDirectory,
         String serviceVersion, 
         ServiceInstance serviceInstance, 
         Client client) {
      ServiceEndpointEx[] endPoints = null; 
      if (useVcServiceDirectory(serviceVersion, serviceDirectory)) {
         endPoints = fetchServiceEndpoints(serviceInstance, client);
      } else {
         try {
            endPoints = serviceDirectory.queryServiceEndpointList(serviceInstance, client);
         } catch (Exception e) {
            // Fall back to retrieving end points directly
            _logger.warn("Failed to retrieve end points via proxy ServiceDirectory," 
                  + " will fallback to retrieve them directly from VC. - " + e.getMessage());
            endPoints = fetchServiceEndpoints(serviceInstance, client);
         }
      }
      return endPoints;
   }
   
   /**
    * Reads the service directory reference from the internal content and lists its endpoints,
    * converting each one. It returns an empty array when there is no service instance, no
    * directory reference, or no stub.
    */
   private static ServiceEndpointEx[] fetchServiceEndpoints(ServiceInstance serviceInstance, Client client) {
      ServiceInstance pServiceInstance = serviceInstance;
      if (pServiceInstance == null) {
         return new ServiceEndpointEx[0];
      }
      ManagedObjectReference pRef = pServiceInstance.retrieveInternalContent().getServiceDirectory();
         
      if (pRef == null) {
         return new ServiceEndpointEx[0];
      }
      ServiceDirectory pServiceDir = (ServiceDirectory) client.createStub(ServiceDirectory.class, pRef);
      if (pServiceDir == null) {
         return new ServiceEndpointEx[0];
      }
      ServiceDirectory.ServiceEndpoint[] vmsEndPoints = pServiceDir.queryServiceEndpointList();
      int count = vmsEndPoints.length;
      ServiceEndpointEx[] endPoints = new ServiceEndpointEx[count];
      for (int i = 0; i < count; i ++) {
         ServiceDirectory.ServiceEndpoint pEndPoint = vmsEndPoints[i];
         endPoints[i] = toServiceEndpointEx(pEndPoint);   
      }
      return endPoints;
   }

   private static ServiceEndpointEx toServiceEndpointEx(ServiceDirectory.ServiceEndpoint vmsEndPoint) {
      ServiceEndpointType type = ServiceEndpointEx.determineServiceEndpointType(vmsEndPoint);
      // The service URL is left null; the other fields are copied from the directory entry as
      // given.
      return new ServiceEndpointEx(null /*serviceUrl*/, type, vmsEndPoint.key, vmsEndPoint.instanceUuid, 
            vmsEndPoint.instanceName, vmsEndPoint.vcInstanceId, vmsEndPoint.protocol, vmsEndPoint.url,
            vmsEndPoint.sslThumbprint, vmsEndPoint.certificate);
   }
   
   private static enum LoginType {
      REGULAR, TICKET;
   }
   
   /**
    * Called when a request fails as NotAuthenticated and no newer session exists yet; returning
    * true makes the client resend the request.
    */
   public interface NotAuthenticatedCallback {
      public boolean retry(VcServiceImpl vcService);
   }

   /**
    * Decides whether the client should resend a request that failed. Only NotAuthenticated
    * failures qualify, and only when an owning service and a NotAuthenticatedCallback exist.
    * Example: a request started with login count 1, and another thread has since logged in,
    * raising the count to 2; 2 > 1, so it retries at once without calling the callback.
    */
   private static class RequestRetryCallbackImpl implements RequestRetryCallback {
      /**
       * Volatile because doLogin writes it on the login thread while retries read it on whichever
       * thread runs the failed request.
       */
      private volatile VcServiceImpl _vcService;

      @Override
      public boolean retry(Exception e, InvocationContext invocationContext, int i) {
         if (_logger.isDebugEnabled()) {
            ManagedMethod managedMethod = invocationContext.getMethod();
            String methodName = (managedMethod != null) ? managedMethod.getName() : "???";
            _logger.debug("Will determine whether to retry managed method " + methodName + 
               " for moref " + invocationContext.getMoRef() + ". The failure was " + e.getClass().getName() + ": " + e.getMessage());
         }
         
         if (!(e instanceof NotAuthenticated)) {
            _logger.debug("Will not retry because of the failure type");
            return false;
         }
         
         VcServiceImpl vcService = _vcService;
         if (vcService == null) {
            return false;
         }

         NotAuthenticatedCallback callback = vcService._notAuthenticatedCb;
         if (callback == null) {
            return false;
         }
         
         Integer requestLogin = (Integer)invocationContext.getInvocationContextObject(KEY_LOGIN_COUNT);
         // A missing snapshot becomes Integer.MAX_VALUE, so the "fresh session" shortcut below can
         // never apply to such a request.
         int requestLoginCount = (requestLogin != null) ? requestLogin.intValue() : Integer.MAX_VALUE;
         synchronized (vcService._lockObject) {
            if (_vcService._loginCounter.get() > requestLoginCount) {
               // Fresh session already acquired
               return true;
            }
            
            AuthenticationState authState = vcService._authenticationState;
            if (_logger.isDebugEnabled()) {
               _logger.debug("The VC " + _vcService._serviceUrl + " authentication state is " + authState);
            }
            if (AuthenticationState.LOGGED_OUT.equals(authState)) {
               return false;
            } 
            
            // Moves AUTHENTICATED back to NOT_AUTHENTICATED so the next processLogin really
            // authenticates again instead of returning the stale connection info.
            vcService.transitionAuthStateIfStateIs(
                  AuthenticationState.NOT_AUTHENTICATED, 
                  AuthenticationState.AUTHENTICATED);
            if (_logger.isDebugEnabled()) {
               _logger.debug("After the transition, the VC authentication state is: " + vcService._authenticationState);
            }
         }
         
         // The callback runs outside the lock, so it can call login on this service, which takes
         // the same lock.
         boolean retry = callback.retry(vcService);
         if (_logger.isDebugEnabled()) {
            _logger.debug("The NotAuthenticatedCallback returned: " + retry);
         }
         return retry;
      }
   };
      
   /**
    * Carries the results of the static initializeVmomi back to the constructor, which copies them
    * into its final fields.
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
   }   
   
   /**
    * Invocation handler that makes sure that no requests are made using 
    * already released {@link Client}s. If a {@link com.vmware.vim.vmomi.core.Future}
    * is passed as the last argument, the {@link Client} is counted as in use until 
    * the future is completed, so shutdown waits for its result.
    */
   private class ManagedObjectHandler<T extends ManagedObject> implements InvocationHandler {
      
      /**
       * The real client stub; every proxied call is forwarded to it by reflection.
       */
      private final T _managedObject;
      
      ManagedObjectHandler(T managedObject) {
         assert(managedObject != null);
         _managedObject = managedObject;
      }

      /**
       * Rejects the call with NotAuthenticatedError when the usage counter refuses an increment.
       * If the last argument is a Future, it is replaced with a FutureWrapper, and the counter is
       * released when that future completes instead of when the call returns. Otherwise the
       * counter is released in the finally block.
       */
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         if (!_vmomiClientCounter.increment()) {
            _logger.info("Already Logged out of VC: " + _logoutRecord.get());
            throw new NotAuthenticatedError();
         }
         if (_logger.isTraceEnabled()) {
            String methodCallSummary = getMethodCallSummary(method, args);
            _logger.trace("Invoking: " + methodCallSummary);
         }
         boolean releaseAutomatically = true;
         
         if ((args != null) && (args.length > 0)) {
            int lastIdx = args.length - 1;
            Object last = args[lastIdx];
            if (last instanceof Future<?>) {
               releaseAutomatically = false;
               @SuppressWarnings("unchecked")
               Future<Object> future = (Future<Object>) last;
               FutureWrapper<Object> wrapper = new FutureWrapper<Object>(future, _vmomiClientCounter);
               // Copies the arguments before the future is swapped in, so the caller's array is
               // not modified.
               args = Arrays.copyOf(args, args.length);
               args[lastIdx] = wrapper;
            }
         }
         
         try {
            return method.invoke(_managedObject, args);
         } catch (InvocationTargetException targetException) {
            // Unwraps the reflection wrapper so callers get the stub's own fault, for example
            // NotAuthenticated, not InvocationTargetException.
            Throwable cause = targetException.getCause();
            String message = cause.getMessage();
            String methodCallSummary = getMethodCallSummary(method, args);
            _logger.warn("Error invoking: " + methodCallSummary + ", " + message);
            
            throw cause;
         } catch (Exception exception) {
            String message = "Error while invoking dynamic proxy for " + 
               getVcContext();
            _logger.warn(message + " " + exception.getMessage());
            throw exception;
         } finally {
            if (releaseAutomatically) {
               _vmomiClientCounter.decrement();
            }
         }
      }
      
      /**
       * Builds the log text from the method name, the managed object reference and the VC context;
       * the arguments are not included.
       */
      private String getMethodCallSummary(Method method, Object[] args) {
         StringBuilder builder = new StringBuilder();
         builder.append(method.getName());
         builder.append(" of ManagedObject: ");
         builder.append(_managedObject._getRef().toString());
         builder.append(" from VC: " + getVcContext());
         return builder.toString();
      }
   }   
   
   /**
    * Delegates to the original future and releases one usage count when it completes through set,
    * set() or setException, or when a cancel succeeds. _decrementedCounter makes sure only the
    * first of these releases the count.
    */
   private static class FutureWrapper<T> implements Future<T> {
      
      private final Future<T> _originalFuture;
      private final BlockingCounter _counter;
      private final AtomicBoolean _decrementedCounter = new AtomicBoolean(false);
      
      public FutureWrapper(Future<T> originalFuture, BlockingCounter counter) {
         ValidationUtil.paramsNotNull(originalFuture, counter);
         _originalFuture = originalFuture;
         _counter = counter;
      }
      
      private void decrementCounter() {
         if (_decrementedCounter.compareAndSet(false, true)) {
            _counter.decrement();
         }
      }

      @Override
      public boolean cancel(boolean mayInterruptIfRunning) {
         // An unsuccessful cancel leaves the count held, because the call may still complete
         // through one of the set methods.
         boolean cancel = _originalFuture.cancel(mayInterruptIfRunning);
         if (cancel) {
            decrementCounter();
         }
         return cancel;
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
         // The counter is decremented in the set methods, not here.
         return _originalFuture.get();
      }

      @Override
      public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
         return _originalFuture.get(timeout, unit);
      }

      @Override
      public void set(T object) {
         // The finally block releases the count even when the original future's set throws.
         try {
            _originalFuture.set(object);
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
      public void setException(Exception e) {
         try {
            _originalFuture.setException(e);
         } finally {
            decrementCounter();
         }
      }
      
   }
   
   @SuppressWarnings("unchecked")
   private <T extends ManagedObject> T getProxy(T managedObject) {
      // The managed type comes from the stub's reference, not from T, and the proxy implements
      // only that interface, using the stub's class loader; the result is cast back to T
      // unchecked.
      ValidationUtil.paramsNotNull(managedObject);

      ManagedObjectHandler<T> handler = new ManagedObjectHandler<T>(managedObject);
      
      ClassLoader classLoader = managedObject.getClass().getClassLoader();
      
      Class<?> managedType = ManagedObjectUtil.getType(managedObject._getRef());
      
      return (T)Proxy.newProxyInstance(classLoader, 
            new Class<?>[]{managedType}, handler);
   }
   
}
