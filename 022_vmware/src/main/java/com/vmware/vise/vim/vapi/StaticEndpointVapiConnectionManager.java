/*
 * Manages one lazily opened HTTP connection to a fixed vAPI endpoint and creates service stubs
 * bound to the current web session's client. createServiceStub obtains an ApiProvider from the
 * shared connection, then builds a StubConfiguration whose security context comes from the
 * authenticator and whose retry policy is the shared _retryPolicy. When a call fails, that policy
 * clears authenticator state and, on transport errors, drops the connection, so the next use
 * reconnects. The connection-control object decides whether a failed call is retried and may wrap
 * the ApiProvider. Web session start and end events are passed on to the authenticator.
 */
package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.client.exception.TransportProtocolException;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.util.VecsUtil;

import java.net.URI;
import java.security.cert.CertStore;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Design notes:
 * <ul>
 * <li>{@link ApiProvider} and {@link StubConfiguration} are created on-demand.
 * <li>vAPI connection is lazily created and is kept until transport errors to
 * the server occur (after which the next vAPI usage will reconnect).
 * </ul>
 */
public class StaticEndpointVapiConnectionManager implements VapiConnectionManager {
   private static final Log _logger = LogFactory
         .getLog(StaticEndpointVapiConnectionManager.class);

   private final KeystoreService _ksService;
   private final VapiConnectionAuthenticationStrategy _authenticator;
   private final URI _endpointUrl;

   /**
    * Null until the first use, and again after a transport error. It is volatile so the lock-free
    * read in vapiConnection sees a connection published by another thread.
    */
   private volatile ProtocolConnection _vapiConnection;
   /**
    * Guards creation and disposal of _vapiConnection, so that a reconnect and a disconnect do not
    * interleave.
    */
   private final Object _connectionMonitor = new Object();
   private final ExecutorService _asyncCallExecutor;
   private final VapiConnectionControl _connectionControl;
   /**
    * A single instance attached to every stub configuration this manager builds.
    */
   private final RetryPolicy _retryPolicy;


   public StaticEndpointVapiConnectionManager(URI endPointUrl,
         KeystoreService ksService, ExecutorService asyncCallExecutor,
         VapiConnectionAuthenticationStrategy authenticator,
         VapiConnectionControl connectionControl) {

      Validate.notNull(endPointUrl);
      Validate.notNull(ksService);
      Validate.notNull(asyncCallExecutor);
      Validate.notNull(authenticator);

      _endpointUrl = endPointUrl;
      _ksService = ksService;
      _asyncCallExecutor = asyncCallExecutor;
      _authenticator = authenticator;

      _connectionControl = connectionControl;

      _retryPolicy = new RetryPolicy() {

         @Override
         public RetrySpec onInvocationError(RuntimeException exc,
               RetryContext retryCtx, int retryCount) {
            Validate.notNull(retryCtx);

            // The client is taken from the failed call's security context, so a retry is rebuilt
            // for the same client that made the call.
            String clientId = _authenticator.getClientId(
                  retryCtx.getExecutionContext().retrieveSecurityContext());

            boolean retry = false;
            if (exc instanceof Unauthenticated) {
               /*
                * The vAPI session of this client is no longer accepted by the
                * endpoint, so its state is reset and a retry will create a
                * new SecurityContext.
                */
               _authenticator.clearState(clientId);
            } else if (exc instanceof TransportProtocolException) {
               /*
                * The underlying connection is unusable: all session state is
                * cleared and the connection is discarded so that the next
                * use reconnects.
                */
               _authenticator.clearState(clientId);
               // The connection is shared, so every client's sessions are cleared along with it,
               // not only the failing client's.
               _authenticator.clearAllState();
               synchronized (_connectionMonitor) {
                  if (_vapiConnection != null) {
                     // The field is nulled in finally, so even if disconnect throws, the next
                     // vapiConnection call opens a new connection.
                     try {
                        _vapiConnection.disconnect();
                     } finally {
                        _vapiConnection = null;
                     }
                  }
               }
            }

            // decide whether to retry or not
            retry = _connectionControl.retryOnError(exc, retryCtx, retryCount);

            if (!retry) {
               return null;
            }

            if (!_authenticator.isSupportedClientId(clientId)) {
               _logger.warn("Obtained an unsupported clientId. "
                     + "Will not retry invocation.");
               return null;
            }

            return createRetrySpec(retryCtx.getExecutionContext(), clientId);
         }

         // Creating a new security context may log in again, because the state was cleared above.
         // Any RuntimeException, or a null context, turns into "no retry" instead of propagating.
         private RetrySpec createRetrySpec(ExecutionContext oldCtx,
               String clientId) {
            try {
               ExecutionContext.SecurityContext newSecCtx = _authenticator.createSecurityContext(
                     clientId,
                     new StubFactory(getApiProvider()));

               if (newSecCtx == null) {
                  return null;
               }

               // Application data from the original call is kept, and only the security context is
               // replaced.
               ExecutionContext newCtx = new ExecutionContext(oldCtx.retrieveApplicationData(),
                     newSecCtx);

               InvocationConfig config = new InvocationConfig(newCtx);
               return new RetrySpec(config);
            } catch (RuntimeException e) {
               _logger.error("Could not configure vAPI operation re-attempt.",
                     e);
               return null;
            }
         }

      };
   }

   /**
    * Returns null, after logging, when no connection is available. Needs a current web session,
    * because getStubConfig validates one.
    */
   @Override
   public Service createServiceStub(Class<? extends Service> serviceType) {
      Validate.notNull(serviceType);

      ApiProvider vapiProvider = getApiProvider();
      if (vapiProvider == null) {
         _logger.error(String.format("vAPI service of type %s cannot be provided because vAPI connection is missing", serviceType.toString()));
         return null;
      }
      StubFactory stubFactory = new StubFactory(vapiProvider);

      ClassLoader originalContextClassLoader = Thread.currentThread().getContextClassLoader();
      try {
         // create the stub with the bindings type's class loader as the
         // thread context class loader
         Thread.currentThread().setContextClassLoader(serviceType.getClassLoader());
         // Building the configuration can trigger a login through the authenticator, so it happens
         // inside the class-loader switch.
         StubConfiguration stubConfig = getStubConfig();
         return stubFactory.createStub(serviceType, stubConfig);
      } finally {
         Thread.currentThread().setContextClassLoader(originalContextClassLoader);
      }
   }

   /**
    * Calling this may open the connection. Returns null only if no connection exists after that
    * attempt.
    */
   @Override
   public ApiProvider getApiProvider() {
      ProtocolConnection vapiConn = vapiConnection();
      if (vapiConn == null) {
         return null;
      }

      // wrap the ApiProvider
      ApiProvider actualApiProvider = new OpIdProxyApiProvider(
            vapiConn.getApiProvider());
      // The connection-control object receives the wrapped provider and returns the one that
      // callers use.
      return _connectionControl.getApiProvider(actualApiProvider);
   }

   @Override
   public StubConfiguration getStubConfig() {
      return createStubConfig();
   }

   @Override
   public void sessionStarted(HttpSessionEvent event, Locale locale)
         throws Exception {
      _authenticator.onUserSessionStarted(event);
   }

   /**
    * A StubFactory is built from the current connection so the authenticator can send the logout;
    * this may reconnect.
    */
   @Override
   public void sessionEnded(HttpSessionEvent event) throws Exception {
      _logger.info("Logging out of vAPI service: " + _endpointUrl);
      _authenticator.onUserSessionEnded(event, new StubFactory(getApiProvider()));
   }

   /**
    * Double-checked locking: the common path reads the volatile field without locking, and only a
    * missing connection takes the lock.
    */
   private ProtocolConnection vapiConnection() {
      ProtocolConnection vapiConn = _vapiConnection;
      if (vapiConn != null) {
         return vapiConn;
      } else {
         synchronized (_connectionMonitor) {
            // re-read under the lock: another thread may have connected
            // in the meantime
            vapiConn = _vapiConnection;
            if(vapiConn == null) {
               _vapiConnection = vapiConn = connect();
            }
         }
         return vapiConn;
      }
   }

   /**
    * Throws IllegalArgumentException when no web session is bound to the current thread. The
    * returned configuration carries the session's security context and the shared retry policy.
    */
   private StubConfiguration createStubConfig() {
      HttpSession session = SessionUtil.getHttpSession();

      Validate.notNull(session, "Attempting login to a vAPI service without session context");

      ExecutionContext.SecurityContext sec = _authenticator.createSecurityContext(
            SessionUtil.getClientId(session),
            new StubFactory(getApiProvider()));

      StubConfiguration config = new StubConfiguration();
      config.setSecurityContext(sec);
      config.setRetryPolicy(_retryPolicy);
      return config;
   }

   /**
    * Opens the HTTP connection to _endpointUrl with SSL using the keystore from _ksService and the
    * CRL store from VecsUtil. Asynchronous calls run on _asyncCallExecutor.
    */
   private ProtocolConnection connect() {
      ProtocolFactory httpProtocolFactory = new ProtocolFactory();
      CertStore vecsCRL = VecsUtil.getVecsCrlCertStore();

      HttpConfiguration.SslConfiguration sslCfg = new HttpConfiguration.SslConfiguration(_ksService.getKeyStore(),
            null, null, vecsCRL);

      ProtocolConnection vapiConn = httpProtocolFactory.getHttpConnection(
            _endpointUrl.toString(),
            new ClientConfiguration.Builder().setExecutor(_asyncCallExecutor)
                  .getConfig(),
            new HttpConfiguration.Builder().setSslConfiguration(sslCfg)
                  .getConfig());
      _logger.info("Connected to vAPI endpoint " + _endpointUrl);
      return vapiConn;
   }
}
