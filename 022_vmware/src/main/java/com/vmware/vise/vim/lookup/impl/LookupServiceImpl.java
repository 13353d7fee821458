package com.vmware.vise.vim.lookup.impl;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vim.binding.lookup.SearchCriteria;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistrationForm;
import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;
import com.vmware.vim.binding.lookup.fault.ServiceFault;
import com.vmware.vim.binding.lookup.fault.UnsupportedSiteFault;
import com.vmware.vim.binding.lookup.version.version2;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.exception.TransportProtocolException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vim.vmomi.core.exception.InternalException;
import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.SignInfo;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vise.util.concurrent.QueuingCachedThreadPool;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.vim.ServiceNotResponding;
import com.vmware.vise.vim.VimServicesUtil;
import com.vmware.vise.vim.commons.vmomi.ClientWithSharedHttpConfig;
import com.vmware.vise.vim.commons.vmomi.HttpConfigurationProvider;
import com.vmware.vise.vim.commons.vmomi.OpIdAwareClientFactory;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;
import com.vmware.vise.vim.commons.vmomi.VmomiClientHelper;
import com.vmware.vise.vim.connections.SiteAffinityServerEndpointProvider;
import com.vmware.vise.vim.internal.Config;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.LookupServiceConnectionException;

import java.net.URI;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Lookup Service implementation
 */
public class LookupServiceImpl implements LookupService {
   private static final Log _logger = LogFactory.getLog(LookupServiceImpl.class);
   private static final Class<version2> LS_VMODL_VERSION = version2.class;
   private static final String POOL_NAME = "lookup-service-pool";

   /**
    * One executor is shared by every client this class creates. Cleanup shuts down clients but
    * never this pool, so it lives as long as the class.
    */
   private static final ExecutorService EXECUTOR = ThreadPoolFactory.newQueingCachedThreadPool(10,
         new WorkerThreadFactory(POOL_NAME), 10L, TimeUnit.SECONDS,
         1L, TimeUnit.MINUTES, QueuingCachedThreadPool.TaskExpirationPolicy.CALLER_RUNS);

   // use legacy http com pool
   private static final AtomicReference<SharedHttpConfigPool> _legacyHttpConfigPoolRef = new AtomicReference<>();
   /**
    * Test hook. Passing null makes the next getLegacyHttpConfigPool call build a fresh pool.
    */
   @VisibleForTesting
   static void setHttpConfigPool(@Nullable final SharedHttpConfigPool pool) {
      _legacyHttpConfigPoolRef.set(pool);
   }

   /**
    * Lazy, lock-free initialisation. If two threads race, both may build a pool, but only the
    * compareAndSet winner is stored and returned. The loser discards its own pool and loops to
    * read the stored one. The loop builds again only if the reference was reset to null in
    * between.
    */
   public static SharedHttpConfigPool getLegacyHttpConfigPool() {
      while (true) {
         SharedHttpConfigPool pool = _legacyHttpConfigPoolRef.get();
         if (pool != null) {
            return pool;
         }

         pool = SharedHttpConfigPool
             .builder()
             .maxConnections(Config.VMOMI_HTTP_CONNECTION_POOL_SIZE_LS)
             .timeoutInMillis(Config.VMOMI_HTTP_SOCKET_TIMEOUT_LS)
             .connectionTimeoutInMillis(Config.VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_LS)
             .build();

         if(_legacyHttpConfigPoolRef.compareAndSet(null, pool)) {
           return pool;
         }
      }
   }

   /**
    * Read and replaced only under this object's monitor, through the synchronized
    * getLookupServiceHolder and the cleanup it calls.
    */
   private LookupServiceHolder _lsHolder;
   @Nonnull
   private LookupServiceLocator _locator;
   @Nonnull
   private final HttpConfigurationProvider _httpConfigProvider;

   /**
    * Creates the Lookup Service with the given Lookup Service locator,
    * using the legacy http config pool.
    *
    * @deprecated
    * @param locator
    *           Lookup Service locator object
    */
   @Deprecated
   public LookupServiceImpl(final LookupServiceLocator locator) {
      this(locator, getLegacyHttpConfigPool());
   }

   /**
    * Creates the lookup service using locator and provided http config pool
    */
   public LookupServiceImpl(
         final LookupServiceLocator locator,
         final HttpConfigurationProvider provider) {
      Validate.notNull(locator);
      Validate.notNull(provider);

      _locator = locator;
      _httpConfigProvider = provider;
   }

   /**
    * @return the Lookup Service endpoint URL
    */
   @Override
   public String getServiceUrl() {
      // A locator with no URI surfaces here as a NullPointerException carrying a localized
      // message, not as a null return.
      URI uri = _locator.getServiceUri();
      if (uri == null) {
         throw new NullPointerException(
               VimServicesUtil.getLocalizedString("ls.invalidServiceUrl"));
      }

      return uri.toString();
   }


   /**
    * Registers service with Lookup Service.
    *
    * @param registration
    *           Data object describing the service to be registered.
    * @param info
    *           SignInfo to add to the request
    * @throws UnsupportedSiteFault
    *            When the service is called on a standalone service where
    *            sites concept is not supported
    * @throws ServiceFault
    *            When an error happened in the service
    * @throws InvalidArgument
    * @throws SecurityError
    */
   @Override
   public void register(ServiceRegistrationForm registration, SignInfo info)
         throws UnsupportedSiteFault, ServiceFault, InvalidArgument,
         SecurityError {
      // A new client is built per call, not the cached holder, because the SignInfo is attached to
      // this stub's request context. Setting it on the cached stub would make it apply to every
      // later find and findService call.
      LookupServiceHolder holder = createLookupService(_locator, _httpConfigProvider);
      try {
         com.vmware.vim.binding.lookup.LookupService service = holder.getLookupService();
         RequestContextImpl reqCtx = new RequestContextImpl();
         reqCtx.setSignInfo(info);
         ((Stub) service)._setRequestContext(reqCtx);
         service.registerService(registration);
      } finally {
         holder.getClient().shutdown();
      }
   }

   /**
    * Unregisters a service from Lookup Service.
    *
    * @param serviceId
    *           Id of the service to be unregistered.
    * @param info
    *           SignInfo to add to the request
    * @throws UnsupportedSiteFault
    *            When the service is called on a standalone service where
    *            sites concept is not supported
    * @throws EntryNotFoundFault
    *            When entry is not found for the serviceId
    * @throws ServiceFault
    *            When an error happened in the service
    * @throws InvalidArgument
    * @throws SecurityError
    */
   @Override
   public void unregister(String serviceId, SignInfo info)
         throws UnsupportedSiteFault, EntryNotFoundFault, ServiceFault,
         InvalidArgument, SecurityError {
      // Same per-call client as register, so the SignInfo stays confined to this request.
      LookupServiceHolder holder = createLookupService(_locator, _httpConfigProvider);
      try {
         com.vmware.vim.binding.lookup.LookupService service = holder.getLookupService();
         RequestContextImpl reqCtx = new RequestContextImpl();
         reqCtx.setSignInfo(info);
         ((Stub) service)._setRequestContext(reqCtx);
         service.unregisterService(serviceId);
      } finally {
         holder.getClient().shutdown();
      }
   }

   /**
    * Find the ServiceRegistration properties filtered by the given
    * serviceRegistrationFilter for all registered services.
    *
    * @param serviceRegistrationFilter
    * @return array of ServiceRegistrationInfo data objects which are filtered
    *         by the provided ServiceRegistrationFilter or it will return all
    *         registered services if ServiceRegistrationFilter is null. It
    *         will return empty array when nothing matches the criteria.
    */
   @Override
   public ServiceRegistration.Info[] getServiceRegistrationInfos(
         ServiceRegistration.Filter serviceRegistrationFilter) {
      LookupServiceHolder lsHolder = getLookupServiceHolder();
      ManagedObjectReference serviceRegistrationMoRef = lsHolder
            .getServiceContent().getServiceRegistration();
      ServiceRegistration serviceRegistration = VmomiClientHelper
            .createStub(lsHolder.getClient(), ServiceRegistration.class,
                  serviceRegistrationMoRef, LookupServiceImpl.class
                        .getClassLoader());

      return serviceRegistration.list(serviceRegistrationFilter);
   }

   /**
    * Returns a list of serviceInfos for the given search criteria.
    *
    * @param criteria
    *           SearchCriteria
    * @return list of serviceInfos
    * @throws ServiceFault
    * @throws InvalidArgument
    * @throws SecurityError
    * @throws ServiceNotResponding
    *            When the call fails on the transport level again after a retry
    */
   @Override
   public Service[] find(SearchCriteria criteria) throws ServiceFault,
         InvalidArgument, SecurityError, ServiceNotResponding {
      return find(criteria, false);
   }

   /**
    * Returns the service for the given serviceId
    *
    * @param serviceId
    *           serviceId of a registered service
    *
    * @return registered Service for the given serviceId
    * @throws ServiceFault
    *            - When there is a problem while servicing the request
    * @throws InvalidArgument
    *            - Thrown when an invalid parameter is passed
    * @throws ServiceNotResponding
    */
   @Override
   public Service findService(String serviceId) throws ServiceFault,
         InvalidArgument, SecurityError, ServiceNotResponding {
      // Unlike find, this call gets no transport-level retry. A TransportProtocolException
      // propagates unchanged.
      LookupServiceHolder lsHolder = getLookupServiceHolder();
      com.vmware.vim.binding.lookup.LookupService service = lsHolder.getLookupService();

      return service.findService(serviceId);
   }

   /**
    * Returns a list of serviceInfos for the given search criteria
    *
    * @param criteria
    *           SearchCriteria
    * @param allowRetry
    *           For internal use only (currently only on a TransportProtocolException)
    * @return list of serviceInfos
    * @throws ServiceFault
    *            - When there is a problem while servicing the request
    * @throws InvalidArgument
    *            - Thrown when an invalid parameter is passed
    * @throws SecurityError
    * @throws ServiceNotResponding
    *            When the call fails on the transport level again after a retry
    */
   private Service[] find(SearchCriteria criteria, boolean allowRetry)
         throws ServiceFault, InvalidArgument, SecurityError,
         ServiceNotResponding {
      // The public find enters with allowRetry false. The first TransportProtocolException
      // triggers exactly one more attempt with allowRetry true, and a second one becomes
      // ServiceNotResponding. The retry uses the same cached holder unless the locator URI changed
      // in between. All other exceptions propagate untouched.
      Service[] result = null;
      try {
         result = getLookupServiceHolder().getLookupService().find(criteria);
      } catch(TransportProtocolException e) {
         if (!allowRetry) {
            _logger.warn("TransportProtocolException detected, we will retry the call.", e);
            return find(criteria, true);
         } else {
            throw new ServiceNotResponding(getServiceUrl());
         }
      }

      return result;
   }

   /**
    * Create the Lookup Service with the given service URI and thumbprint.
    *
    * @deprecated
    * @param serviceUri
    *           Lookup Service endpoint URI
    * @param thumbprint
    *           SSL thumbprint to verify certificate of the server
    * @return Lookup Service instance
    */
   @Deprecated
   public static com.vmware.vim.binding.lookup.LookupService createLookupService(URI serviceUri,
                                                   String thumbprint) {
      // Passes a null KeyStore, so only the thumbprint and the legacy pool configure the
      // connection.
      return createLookupService(serviceUri, null, thumbprint, getLegacyHttpConfigPool()).getLookupService();
   }

   /**
    * Create the Lookup Service with the given service URI and thumbprint.
    *
    * @param serviceUri
    *           Lookup Service endpoint URI
    * @param thumbprint
    *           SHA encoded thumbprint to verify certificate of the server
    * @param configProvider configuration provider, which should already carry keystore
    * @return Lookup Service instance
    * @see #createLookupService(URI, String)
    */
   public static com.vmware.vim.binding.lookup.LookupService createLookupService(URI serviceUri, String thumbprint,
         HttpConfigurationProvider configProvider) {
      // Also passes a null KeyStore. Per the doc, the provider is expected to supply the keystore
      // itself.
      return createLookupService(serviceUri, null, thumbprint, configProvider).getLookupService();
   }

   /**
    * Returns Lookup Service instance and initialize it if not already initialized
    *
    * @return LookupService instance and its corresponding client, service URI, etc.
    */
   private synchronized LookupServiceHolder getLookupServiceHolder() {
      // Rebuilds when nothing is cached or the locator now reports a different URI, shutting down
      // the old client first. If creation throws, _lsHolder stays null after cleanup, so the next
      // call tries again.
      if (isLookupServiceCreationRequired()) {
         cleanup();
         _lsHolder = createLookupService(_locator, _httpConfigProvider);
      }
      return _lsHolder;

   }

   /**
    * Cleans up the cached Lookup Service and VMOMI client if there is any
    */
   private void cleanup() {
      // Nothing cached means nothing to shut down.
      if (_lsHolder == null) {
         return;
      }
      Client client = _lsHolder.getClient();
      if (client != null) {
         client.shutdown();
      }

      _lsHolder = null;
   }

   /**
    * Creates the lookup service including the VMOMI client by using
    * thumbprint and service URI from the Lookup Service locator.
    */
   private static LookupServiceHolder createLookupService(LookupServiceLocator locator, HttpConfigurationProvider provider) {
      return createLookupService(locator.getServiceUri(), locator.getKeyStore(), locator.getThumbprint(), provider);
   }

   private static LookupServiceHolder createLookupService(URI serviceUri, KeyStore keyStore,
                                                   String thumbprint, HttpConfigurationProvider httpConfigProvider) {
      // Fails before any network work. A locator falling back to the default source always lands
      // here.
      if (serviceUri == null) {
         throw new LookupServiceConnectionException(
               VimServicesUtil.getLocalizedString("ls.notConfigured"));
      }

      // The context class loader is switched to this class's loader while the client and stubs are
      // built. The finally block restores the caller's loader on success and failure alike.
      ClassLoader lsClassLoader = LookupServiceImpl.class.getClassLoader();
      ClassLoader oldClassLoader = Thread.currentThread()
            .getContextClassLoader();
      ClientWithSharedHttpConfig resourceCloseClient = null;
      try {
         Thread.currentThread().setContextClassLoader(lsClassLoader);

         // Type is the WSDL name of ServiceInstance from the VMODL type map; value is the literal
         // "ServiceInstance".
         ManagedObjectReference serviceInstanceMoRef = createServiceInstanceMoRef(
               ServiceInstance.class, ServiceInstance.class.getSimpleName());

         HttpConfiguration httpConfiguration =
               httpConfigProvider.getHttpConfig(serviceUri.toString(), keyStore, thumbprint);
         HttpClientConfiguration config = HttpClientConfiguration.Factory
               .newInstance();
         // All clients share the static executor, so concurrent creations compete for the same
         // worker threads.
         config.setExecutor(EXECUTOR);
         config.setHttpConfiguration(httpConfiguration);
         config.setServerEndpointProvider(new SiteAffinityServerEndpointProvider(serviceUri));

         Client rawClient =
               OpIdAwareClientFactory.createClient(null, LS_VMODL_VERSION, config);

         resourceCloseClient = new ClientWithSharedHttpConfig(
               rawClient, httpConfigProvider);
         ServiceInstance serviceInstance = VmomiClientHelper
               .createStub(resourceCloseClient, ServiceInstance.class, serviceInstanceMoRef,
                     LookupServiceImpl.class.getClassLoader());
         // First remote round trip. Unreachable hosts, certificate rejection and VMODL mismatches
         // all fail here and are translated by the catch below.
         ServiceContent serviceContent = serviceInstance
               .retrieveServiceContent();
         com.vmware.vim.binding.lookup.LookupService lsProxy = VmomiClientHelper.createStub(
               resourceCloseClient, com.vmware.vim.binding.lookup.LookupService.class,
               serviceContent.getLookupService(), LookupServiceImpl.class
                     .getClassLoader());

         return new LookupServiceHolder(serviceUri, resourceCloseClient, lsProxy, serviceContent);
      } catch (Exception e) {
         if (resourceCloseClient != null) {
            resourceCloseClient.shutdown();
         }
         Throwable cause = e;
         if (e instanceof SslException
                  || e instanceof InternalException) {
            // Get real cause from SslException and InternalException
            cause = e.getCause();
         }
         _logger.error("Error when creating lookup service", cause);

         String errorMessage = String.format(
               LookupServiceConnectionException.CONNECTION_ERROR,
               serviceUri.toString());
         if (cause instanceof UnmarshallException) {
            errorMessage = String.format(
                  LookupServiceConnectionException.VMODL_MISMATCH_ERROR,
                  serviceUri.toString());
         } else if (cause instanceof CertificateValidationException) {
            errorMessage = String.format(
                  LookupServiceConnectionException.SSL_ERROR,
                  serviceUri.toString());
         }
         throw new LookupServiceConnectionException(errorMessage, cause);
      } finally {
         Thread.currentThread().setContextClassLoader(oldClassLoader);
      }
   }

   /**
    * Create the ServiceInstance MoRef with the given VMODL2 type, class and
    * object.
    */
   private static ManagedObjectReference createServiceInstanceMoRef(
         Class<?> vmodlClass, String value) {
      // Builds the reference from the class's WSDL type name, so it stays consistent with the
      // bound VMODL version.
      String vmodlType = VmodlTypeMap.Factory
            .getTypeMap().getVmodlType(vmodlClass).getWsdlName();
      return new ManagedObjectReference(vmodlType, value);
   }

   /**
    * @return {@code true} if lookup service needs to be (re-)created, e.g. if
    *         service URL is changed. Otherwise, {@code false}.
    */
   private boolean isLookupServiceCreationRequired() {
      // Uses equals on the cached URI. If the locator later returns null, equals(null) is false,
      // so recreation is attempted and then fails with the not-configured exception.
      return _lsHolder == null ? true
            : !_lsHolder.getLSUri().equals(_locator.getServiceUri());
   }

   /**
    * Helper Immutable class to hold a lookup service and all its other data
    */
   private static class LookupServiceHolder {
      private final Client _client;
      private final URI _lsUri;
      private final com.vmware.vim.binding.lookup.LookupService _lookupService;
      private final ServiceContent _serviceContent;

      /**
       * Constructor
       */
      public LookupServiceHolder(final URI lsUrl, final Client client,
                                 final com.vmware.vim.binding.lookup.LookupService lookupService,
                                 final ServiceContent serviceContent) {
         _client = client;
         _lsUri = lsUrl;
         _lookupService = lookupService;
         _serviceContent = serviceContent;
      }

      /**
       * Client Accessor
       */
      public Client getClient() {
         return _client;
      }

      /**
       * Service URI Accessor
       */
      public URI getLSUri() {
         return _lsUri;
      }

      /**
       * LookupService Accessor
       */
      public com.vmware.vim.binding.lookup.LookupService getLookupService() {
         return _lookupService;
      }

      /**
       * ServiceContent Accessor
       */
      public ServiceContent getServiceContent() {
         return _serviceContent;
      }
   }
}
