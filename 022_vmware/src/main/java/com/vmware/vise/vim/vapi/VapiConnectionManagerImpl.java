package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.client.exception.TransportProtocolException;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.std.Progress;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceEndPointType;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault;
import com.vmware.vim.binding.impl.cis.cm.SearchCriteriaImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceTypeImpl;
import com.vmware.vim.binding.impl.cis.cm.site.FolderImpl;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.security.sso.SsoService;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation for the {@link VapiConnectionManager} interface. The class is
 * responsible for creating vAPI connection to a given publishing service
 * endpoint. All vAPI service stubs that are created using methods from this
 * class will use the same underlying connection.
 */
public class VapiConnectionManagerImpl
        implements VapiConnectionManager,
                   UserSessionListener {

   private static final Log _logger = LogFactory
         .getLog(VapiConnectionManagerImpl.class);

   /**
    * Maximum number of operation retries
    */
   private static final int OPERATION_MAX_RETRIES = 5;

   private final EndpointInfo _endpoint;
   private final ComponentManagerService _componentManager;
   private final KeystoreService _ksService;
   private final Class<? extends Service> _sessionManagerType;
   private final VapiSessionProvider _sessionProvider;
   /**
    * Volatile for the double-checked locking in vapiConnection(). Null means not yet connected, or
    * dropped after a transport error.
    */
   private volatile ProtocolConnection _vapiConnection;
   /**
    * A dedicated lock, so a slow connect() serializes only connection creation and nothing else on
    * this object.
    */
   private final Object _connectionMonitor = new Object();
   private final ExecutorService _asyncCallExecutor;

   /**
    * One policy instance is attached to every stub built by createStubConfig.
    */
   private final RetryPolicy _retryPolicy = new RetryPolicy() {

      /**
       * Create RetrySpec in case of transport error or authentication failure
       *
       * @param e the occurred exception
       * @param rc the context of the operation
       * @param attempt the number of the currently occurred attempt
       * @return the retry specification or null if no retry should be attempt
       */
      @Override
      public RetrySpec onInvocationError(RuntimeException e, RetryContext rc,
                                         int attempt) {
         Validate.notNull(rc);
         String serviceId = rc.getServiceId();
         // Attempts up to OPERATION_MAX_RETRIES (5) still get a retry spec. The first attempt
         // above that gives up by returning null.
         if (attempt > OPERATION_MAX_RETRIES) {
            // Maximum number of attempts
            _logger.error("Maximum number of attempts reached while trying to call "
                  + serviceId + "." + rc.getOperationId());
            return null;
         }
         char[] sessionId = sessionId(rc);
         String clientId = _sessionProvider.clientBySessionId(sessionId);
         // Only this client's session is cleared. getSessionId then sees the user as logged out
         // and logs in again, and the retry uses the fresh id.
         if (e instanceof Unauthenticated) {
            //Session expired or invalid
            synchronized (_sessionProvider.sessionMonitor(clientId)) {
               _sessionProvider.clearSession(clientId);
            }
            return createRetrySpec(
                  getSessionId(clientId),
                  rc.getExecutionContext());
         } else if (e instanceof TransportProtocolException) {
            synchronized (SessionUtil.getSessionMonitor(clientId)) {
               // Stale connection
               _sessionProvider.clearAllSessions(clientId);
            }
            synchronized (_connectionMonitor) {
               // Nulling the shared connection makes the next vapiConnection() call reconnect.
               // Every client then goes through the new connection.
               ProtocolConnection oldConnection = _vapiConnection;
               _vapiConnection = null;
               if (oldConnection != null) {
                  oldConnection.disconnect();
               }
            }
            return createRetrySpec(
                  getSessionId(clientId),
                  rc.getExecutionContext());
         }
         // Any other runtime error is not retried.
         return null;
      }

      // Returns null for contexts that are not session based, such as the SAML context used during
      // login.
      private char[] sessionId(RetryContext rc) {
         ExecutionContext.SecurityContext sc = rc.getExecutionContext().retrieveSecurityContext();
         if (sc instanceof SessionSecurityContext) {
            return ((SessionSecurityContext) sc).getSessionId();
         }
         return null;
      }

      /**
       * Create a new RetrySpec with SessionSecurityContext using the
       * supplied session id and the executionContext instance's application
       * data.
       *
       * @param sessionId the id of the session that should be used for the
       *                  SessionSecurityContext
       * @param executionContext the execution context in which the operation
       *                         is run
       * @return the new RetrySpec
       */
      private RetrySpec createRetrySpec(char[] sessionId,
            ExecutionContext executionContext) {
         try {
            ExecutionContext.SecurityContext ctx = SecurityContextFactory
                                  .createSessionSecurityContext(sessionId);
            // The application data of the failed call is kept; only the security context is
            // replaced.
            ExecutionContext newCtx = new ExecutionContext(
                  executionContext.retrieveApplicationData(), ctx);
            InvocationConfig config = new InvocationConfig(newCtx);
            return new RetryPolicy.RetrySpec(config);
         } catch (RuntimeException re) {
            _logger.error("Could not configure vAPI operation re-attempt.", re);
         }
         // Null means the operation is not retried.
         return null;
      }
   };

   /**
    * Constructor
    *
    * @param componentManager the manager that will be used to obtain
    *                         information for the vAPI service
    * @param ssoService the service used to get the SAML token of the user
    * @param ksService the service used to access the keystore
    * @param asyncCallExecutor the executor used for asynchronous operations
    * @param sessionManagerType must be an iface like vmware.cis.vise.SessionManager
    * @param solutionUser is the service invoked on behalf of solution user
    * @param serviceInfo to will be used to connect to
    */
   public VapiConnectionManagerImpl(ComponentManagerService componentManager,
         SsoService ssoService,
         KeystoreService ksService,
         ExecutorService asyncCallExecutor,
         Class<? extends Service> sessionManagerType,
         boolean solutionUser,
         EndpointInfo serviceInfo) {

      Validate.notNull(componentManager);
      Validate.notNull(ssoService);
      Validate.notNull(ksService);
      Validate.notNull(asyncCallExecutor);
      Validate.notNull(sessionManagerType);
      Validate.notNull(serviceInfo);
      this._componentManager = componentManager;
      this._ksService = ksService;
      this._asyncCallExecutor = asyncCallExecutor;
      this._sessionManagerType = sessionManagerType;
      this._endpoint = serviceInfo;
      // The provider is chosen once per instance. It decides whether sessionEnded logs out and how
      // the SAML context is built.
      this._sessionProvider = solutionUser
                  ? new SolutionUserVapiSessionProvider()
                  : new WebUserVapiSessionProvider(ssoService);
   }

   /**
    * Create the specified service stub using the vAPI connection associated
    * with the current user session object
    * @param serviceIface is the type of service
    * @return a service stub by the specific service's type.
    */
   @Override
   public Service createServiceStub(Class<? extends Service> serviceIface) {

      Validate.notNull(serviceIface);

      ApiProvider apiProvider = getApiProvider();

      // Callers receive null here instead of an exception and must check the returned stub.
      if (apiProvider == null) {
         _logger.error(String.format(
               "vAPI service of type %s cannot be provided because vAAPI connection is missing",
               serviceIface.toString()));

         return null;
      }

      StubFactory stubFactory = new StubFactory(apiProvider);
      return stubFactory.createStub(serviceIface, getStubConfig());
   }

   /**
    * Return the vAPI {@link ApiProvider} for the current user session
    *
    * @return the vAPI {@link ApiProvider} for the current user session
    */
   @Override
   public ApiProvider getApiProvider() {
      ProtocolConnection connection = vapiConnection();
      if (connection == null) {
         return null;
      }
      return connection.getApiProvider();
   }

   /**
    * Retrieve the stub configuration
    * @return the stub configuration
    */
   @Override
   public StubConfiguration getStubConfig() {
      // retrieve stub configuration
      final String clientId = SessionUtil.getClientId(SessionUtil
            .getHttpSession());
      // May log in on demand, so the first stub for a client triggers a remote create call.
      char[] sessionId = getSessionId(clientId);
      return createStubConfig(sessionId);
   }

   /**
    * Nothing is done when a session starts
    *
    * @param httpSession The current session that is being started
    */
   @Override
   public void sessionStarted(HttpSessionEvent httpSession,
         Locale userLocale) throws Exception {
      // Do nothing
   }

   /**
    * Clear current session
    *
    * @param httpSession The current session that is being ended
    */
   @Override
   public void sessionEnded(HttpSessionEvent httpSession) throws Exception {
      // For proper cleanup, the client can't rely on the session timeout and
      // needs to log out as soon as the session has ended.
      // This is only necessary in case of web user as
      // for solution user each session has separate connection and
      // log out will be done when connection is closed.
      if (_sessionProvider.logoutRequired()) {
         final String clientId = SessionUtil.getClientId(SessionUtil
               .getHttpSession());
         // Logout must run before clearSession. logout() builds its stub from the stored session
         // id, and clearing first would make getStubConfig log in again just to log out.
         synchronized (SessionUtil.getSessionMonitor(clientId)) {
            if (_sessionProvider.isUserLoggedIn(clientId)) {
               logout();
               _sessionProvider.clearSession(clientId);
            }
         }
      }
   }

   private ProtocolConnection vapiConnection() {
      // The lock is taken only on first use or after a transport error has reset the field.
      if (_vapiConnection == null) {
         // connect is a blocking operation that can take a long time.
         synchronized (_connectionMonitor) {
            // We would connect
            // only if nobody has connected already
            if (_vapiConnection == null) {
               // connect() throws when no endpoint is found. The field then stays null and the
               // next call tries again.
               _vapiConnection = connect();
            }
         }
      }
      return _vapiConnection;
   }

   private StubConfiguration createStubConfig(char[] sessionId) {
      ExecutionContext.SecurityContext ctx = SecurityContextFactory
            .createSessionSecurityContext(sessionId);

      StubConfiguration config = new StubConfiguration();
      config.setSecurityContext(ctx);
      config.setRetryPolicy(_retryPolicy);
      return config;
   }

   /**
    * Find endpoint
    *
    * @return endpoint or null.
    */
   private ServiceEndPoint findServiceEndpoint() {
      final String productId = _endpoint.getProductId();
      final String serviceType = _endpoint.getServiceTypeId();
      final String endpointType = _endpoint.getEndpointTypeId();
      final String epProtocol = _endpoint.getEndpointProtocolId();

      // First, make a search in all sites
      try {
         ServiceInfo[] services = retrieveServices(productId, serviceType, true);
         ServiceEndPoint sep = findFirstService(services, endpointType, epProtocol);
         if (sep != null) {
            return sep;
         }
      } catch (ComponentManagerFault e) {
         throw new RuntimeException(
               "Error obtaining endpoint corresponding to " + _endpoint.toString(), e);
      }

      // Reached only when the folder-scoped search finds no match; this search sets no folder. A
      // fault in either search aborts the lookup instead of falling through.
      try {
         ServiceInfo[] services = retrieveServices(productId, serviceType, false);
         ServiceEndPoint sep = findFirstService(services, endpointType, epProtocol);
         if (sep != null) {
            return sep;
         }
      } catch (ComponentManagerFault e) {
         throw new RuntimeException(
               "Error obtaining endpoint corresponding to " + _endpoint.toString(), e);
      }

      return null;
   }

   /**
    * Returns the first match in the order the component manager listed them. Type and protocol are
    * compared case-insensitively.
    */
   private ServiceEndPoint findFirstService(
         ServiceInfo[] services, final String epType, final String epProtocol) {
      if (services != null) {
         for (ServiceInfo serviceInfo : services) {
            ServiceEndPoint[] endpoints = serviceInfo.getServiceEndPoints();
            for (ServiceEndPoint endpoint : endpoints) {
               ServiceEndPointType endpointType = endpoint.getEndPointType();
               String typeId = endpointType.getTypeId();
               String protocol = endpointType.getEndPointProtocol();
               if (epType.equalsIgnoreCase(typeId) && epProtocol.equalsIgnoreCase(protocol)) {
                  return endpoint;
               }
            }
         }
      }
      return null;
   }

   private ProtocolConnection connect() {
      // The lookup runs on every connect, so a reconnect after a transport error may resolve a
      // different endpoint.
      final ServiceEndPoint endpoint = findServiceEndpoint();
      if (endpoint == null) {
         throw new RuntimeException(
               "Could not find endpoint corresponding to " + _endpoint
               .toString());
      }
      ProtocolFactory protocolFactory = new ProtocolFactory();

      // attach the KeyStore, otherwise the HTTPS connection might not be
      // able to validate the server
      HttpConfiguration.SslConfiguration sslConfig =
            new HttpConfiguration.SslConfiguration(_ksService.getKeyStore());

      // Asynchronous calls made over this connection run on the injected executor.
      return protocolFactory.getHttpConnection(
            endpoint.getUrl().toString(),
            new ClientConfiguration.Builder().setExecutor(
                  _asyncCallExecutor).getConfig(),
            new HttpConfiguration.Builder().setSslConfiguration(sslConfig)
                  .getConfig());
   }

   /**
    * Check, login and store happen under the per-client monitor, so concurrent requests from one
    * client create only one session. A failed login stores nothing, and the next call tries again.
    */
   private char[] getSessionId(String clientId) {
      synchronized (_sessionProvider.sessionMonitor(clientId)) {
         if (!_sessionProvider.isUserLoggedIn(clientId)) {
            char[] sessionId = login(clientId);
            if (sessionId != null) {
               _sessionProvider.storeSession(clientId, sessionId);
            }
         }
         return _sessionProvider.sessionId(clientId);
      }
   }

   private ExecutionContext.SecurityContext createSamlSecurityContext(final String clientId) {
      return _sessionProvider.createSamlSecurityContext(clientId);
   }

   private char[] login(final String clientId) {
      char[] sessionId = null;

      // First, change the classloader of the thread so the login method does
      // not look in the webapp classloader
      ClassLoader cl = this.getClass().getClassLoader();

      ClassLoader tmpCl = Thread.currentThread().getContextClassLoader();

      try {
         // Restored in finally whether login succeeds or fails.
         Thread.currentThread().setContextClassLoader(cl);

         // Login
         StubFactory stubFactory = new StubFactory(vapiConnection()
               .getApiProvider());

         // Create a security context with the requested SAML token and login
         ExecutionContext.SecurityContext ctx = createSamlSecurityContext(clientId);
         StubConfiguration config = new StubConfiguration();
         config.setSecurityContext(ctx);

         Service serviceInstance = stubFactory.createStub(
               _sessionManagerType, config);

         // The session manager type is known only as a Class, so create is looked up reflectively.
         // It must be public, take no arguments and return char[]; otherwise the catch below
         // yields a null id.
         Method loginSsoMethod = serviceInstance.getClass().getMethod("create");
         sessionId = (char[]) loginSsoMethod.invoke(serviceInstance);

         return sessionId;
      } catch (Exception e) {
         String serviceTypeId = _endpoint.getServiceTypeId();
         _logger.error(String.format("Logging in to service '%s' failed.",
               serviceTypeId), e);
      } finally {
         // Set back original classloader
         Thread.currentThread().setContextClassLoader(tmpCl);
      }
      // Null on any failure, including a missing endpoint or a failed connect.
      return null;
   }

   private void logout() {
      // First, change the classloader of the thread so the logout method does
      // not look in the webapp classloader
      ClassLoader cl = this.getClass().getClassLoader();

      ClassLoader tmpCl = Thread.currentThread().getContextClassLoader();

      try {
         Thread.currentThread().setContextClassLoader(cl);

         // Logout
         StubFactory stubFactory = new StubFactory(vapiConnection()
               .getApiProvider());

         // Uses the stored session id, so delete ends that same session. sessionEnded calls this
         // only while the user is logged in, which keeps getStubConfig from logging in first.
         StubConfiguration config = getStubConfig();
         Service serviceInstance = stubFactory.createStub(
               _sessionManagerType, config);

         Method logoutSsoMethod = serviceInstance.getClass().getMethod(
               "delete", AsyncCallback.class);
         // The delete is asynchronous, so logout returns before the server answers. Errors arrive
         // later through onError and are only logged.
         logoutSsoMethod.invoke(serviceInstance, new AsyncCallback<Void>() {
            @Override
            public void onResult(Void result) {
               // nop
            }

            @Override
            public void onProgress(Progress arg0) {
               // nop
            }

            @Override
            public void onError(RuntimeException e) {
               String message = String.format("Error logging out of " +
                                                    "%s", _endpoint.toString());
               _logger.error(message, e);
            }
         });

      } catch (Exception e) {
         _logger.error(
               String.format("Logging out from service '%s' failed.",
                     _endpoint.getServiceTypeId()), e);
      } finally {
         // Set back original classloader
         Thread.currentThread().setContextClassLoader(tmpCl);
      }
   }

   private ServiceInfo[] retrieveServices(String productId, String serviceType,
         boolean withFolder) throws ComponentManagerFault {
      SearchCriteria criteria = new SearchCriteriaImpl();
      criteria.setServiceType(new ServiceTypeImpl(productId, serviceType));
      if (withFolder) {
         criteria.setFolder(new FolderImpl("", null, ""));
      }
      return _componentManager.search(criteria);
   }
}
