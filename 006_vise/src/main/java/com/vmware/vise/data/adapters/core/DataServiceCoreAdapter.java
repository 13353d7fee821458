/*
 * Routes every data request to an adapter kept per HTTP session, built lazily on the session's
 * first request and stored in session data under a fixed key. getData first requires a client id
 * and an SSO token, then stores a memoized supplier in the session or reuses one already there, so
 * concurrent first requests share a single construction. Construction either falls back to the
 * wrapped adapter, when every node in the linked VC groups predates RISE, or opens a Data Service
 * Core connection and layers alien-VC support, translation decorators, cancellation checks,
 * federation with the wrapped adapter and request reduction over it. sessionEnded removes the
 * stored supplier and closes the connection its context holds.
 */
package com.vmware.vise.data.adapters.core;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.internal.adapters.federation.VersionAnalyzer;
import com.vmware.cis.data.internal.adapters.lookup.ServiceLocator;
import com.vmware.cis.data.internal.adapters.util.vapi.VapiProtocolConnectionFactory;
import com.vmware.cis.data.internal.adapters.vmomi.impl.HttpConfigurationFactory;
import com.vmware.cis.data.internal.adapters.vmomi.util.VmomiVersion;
import com.vmware.cis.data.internal.provider.AuthenticationTokenSource;
import com.vmware.cis.data.provider.registry.DataProviderLookup;
import com.vmware.cis.data.provider.registry.QueryModelLookup;
import com.vmware.cis.data.provider.registry.VcenterDataProviderFactoryLookup;
import com.vmware.vise.data.adapters.core.alien.AlienVcAwareQueryService;
import com.vmware.vise.data.adapters.core.mixfed.DataServiceMixedFederationAdapter;
import com.vmware.vise.data.adapters.core.tagging.InventoryServiceTaggingQueryModel;
import com.vmware.vise.data.adapters.core.translator.cornercase.AllowMultipleModelKeyPredicates;
import com.vmware.vise.data.adapters.core.translator.cornercase.WebClientDerivedProperties;
import com.vmware.vise.data.query.DynamicProviderAdapter;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.BuildProperties;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vapi.ResourceModelTypeProvider;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.data.adapters.common.DataAdapterConfiguration;
import com.vmware.vise.vim.data.adapters.common.SearchMetadataQueryCriteria;
import com.vmware.vise.vim.security.sso.SsoService;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A RISE-enabled adapter fronting the request to either the "legacy" WC
 * adapters that wired all providers (see
 * {@link DataServiceMixedFederationAdapter}), or to the "RISE" adapter, which
 * connects directly to Data Service Core (see
 * {@link DataServiceRiseModeAdapter}).
 *
 * It is intended for internal use of the data provider module and should not
 * be used by external components.
 */
public final class DataServiceCoreAdapter implements DynamicProviderAdapter,
                                                     UserSessionListener {

   private static final Logger _logger = LoggerFactory
         .getLogger(DataServiceCoreAdapter.class);

   /**
    * Session identifier for the datasource context container
    */
   private static final String SESSION_KEY_DS2_CONTEXT = "SESSION_KEY_DS2_CONTEXT";

   /**
    * WC wrapped OperationInfoProviders and other resources
    */
   private final DynamicProviderAdapter _isa;
   /**
    * Read on every new connection for the "dataservice.vmodl.version" and "use.unstable.vmodl"
    * properties, so changes to them apply to connections opened later.
    */
   private final ConfigurationService _configurationService;

   /**
    * The {@link ExecutorService} of the data services module. Used for
    * thread-daemon initialization within the query executor.
    */
   private final ExecutorService _executor;

   /**
    * Only its metadata directory is used, passed to the federation adapter of each session.
    */
   private final SearchMetadataQueryCriteria _searchMetadataQueryCriteria;
   /**
    * Supplies the login and operation thresholds handed to every Data Service Core connection.
    */
   private final DataAdapterConfiguration _dataAdapterConfiguration;

   // VAPI
   private final ResourceModelTypeProvider _vapiTypeProvider;

   // VMOMI
   private final HttpConfigurationFactory _vlsiHttpConfigFactory;
   private final VapiProtocolConnectionFactory _vapiConnectionFactory;

   // WebClient providers
   private final DataProviderLookup _clientProviders;
   private final VcenterDataProviderFactoryLookup _vcenterDataProviderFactoryLookup;
   private final QueryModelLookup _queryModelLookup;

   /**
    * Passed into every connection, while the keystore and component manager services below build
    * each session's ServiceLocator.
    */
   private final SsoService _ssoService;
   private final KeystoreService _keystoreService;
   private final ComponentManagerService _componentManagerService;

   /**
    * Shared by all sessions, so the effective schema is logged at most once for the lifetime of
    * this adapter.
    */
   private final AtomicBoolean _schemaDumped = new AtomicBoolean(false);

   /**
    * Constructs a new {@link DataServiceCoreAdapter} with the given instances.
    */
   public DataServiceCoreAdapter(DynamicProviderAdapter isa,
                                 ConfigurationService configurationService,
                                 SsoService ssoService,
                                 ExecutorService executor,
                                 SearchMetadataQueryCriteria searchMetadataQueryCriteria,
                                 DataAdapterConfiguration dataAdapterConfiguration,
                                 ResourceModelTypeProvider vapiTypeProvider,
                                 HttpConfigurationFactory vlsiHttpConfigFactory,
                                 VapiProtocolConnectionFactory vapiConnectionFactory,
                                 DataProviderLookup clientProviders,
                                 VcenterDataProviderFactoryLookup vcenterDataProviderFactoryLookup,
                                 QueryModelLookup queryModelLookup,
                                 KeystoreService keystoreService,
                                 ComponentManagerService componentManagerService) {
      // Each missing dependency fails construction at once with an IllegalArgumentException naming
      // the argument, rather than failing later inside a user's request.
      Validate.notNull(isa, "isa");
      Validate.notNull(configurationService, "configurationService");
      Validate.notNull(ssoService, "ssoService");
      Validate.notNull(executor, "executor");
      Validate.notNull(searchMetadataQueryCriteria, "searchMetadataQueryCriteria");
      Validate.notNull(dataAdapterConfiguration, "dataAdapterConfiguration");
      Validate.notNull(vapiTypeProvider, "vapiTypeProvider");
      Validate.notNull(vlsiHttpConfigFactory, "vlsiHttpConfigFactory");
      Validate.notNull(vapiConnectionFactory, "vapiConnectionFactory");
      Validate.notNull(clientProviders, "clientProviders");
      Validate.notNull(vcenterDataProviderFactoryLookup, "vcenterDataProviderFactoryLookup");
      Validate.notNull(queryModelLookup, "queryModelLookup");
      Validate.notNull(keystoreService, "keystoreService");
      Validate.notNull(componentManagerService, "componentManagerService");

      _isa = isa;
      _configurationService = configurationService;
      _ssoService = ssoService;
      _executor = executor;
      _searchMetadataQueryCriteria = searchMetadataQueryCriteria;
      _dataAdapterConfiguration = dataAdapterConfiguration;
      _vapiTypeProvider = vapiTypeProvider;
      _vlsiHttpConfigFactory = vlsiHttpConfigFactory;
      _vapiConnectionFactory = vapiConnectionFactory;
      _clientProviders = clientProviders;
      _queryModelLookup = queryModelLookup;
      _vcenterDataProviderFactoryLookup = vcenterDataProviderFactoryLookup;
      _keystoreService = keystoreService;
      _componentManagerService = componentManagerService;
   }

   @Override
   public Response getData(RequestSpec spec) throws Exception {
      // A null spec is rejected before any session lookup, so an invalid call never creates or
      // touches a session context.
      Validate.notNull(spec);
      return getAdapterForCurrentSession().getData(spec);
   }


   /**
    * Returns this session's adapter, building it on first use; the build can open remote
    * connections, so it runs inside a memoized supplier outside any session lock.
    */
   private DynamicProviderAdapter getAdapterForCurrentSession() {
      final HttpSession httpSession = SessionUtil.getHttpSession();
      final String clientId = SessionUtil.getClientId(httpSession);

      // The check runs before anything is stored in the session, so a session without a clientId
      // or SSO token never gets a context and each such call throws IllegalStateException.
      requireTokenInSession(clientId);

      // A new supplier is made on every call, but it is cheap: nothing is built until get() is
      // first called, and it is discarded if the session already holds one.
      Supplier<DataServiceSessionContext> supplier
            = Suppliers.memoize(new Supplier<DataServiceSessionContext>() {
         @Override
         public DataServiceSessionContext get() {
            _logger.info("Creating new DS Core session for clientId: {}",
                         SessionUtil.getHashedClientId(clientId));

            try {
               return newDsSessionContextFor(clientId);
            } catch (Exception e) {
               _logger.error("Could not initialize DS Core session for clientId: {}",
                             SessionUtil.getHashedClientId(clientId), e);
               throw e; // memoize() will not store the returned object if an exception is thrown.
            }
         }
      });

      // This code mimics ConcurrentMap.putIfAbsent but *without* locking the map
      // during instantiation (which happens on first get()) of a potentially
      // long-running operation.
      // A value returned from putIfAbsent indicates that another thread handed
      // in a memoized instance first.
      Supplier<DataServiceSessionContext> prevMemoizedSupplier =
            (Supplier<DataServiceSessionContext>) SessionUtil.setDataIfAbsent(SESSION_KEY_DS2_CONTEXT, supplier, clientId);
      // When a supplier was already stored, by an earlier request or a racing thread, the one made
      // above is dropped without ever being invoked, so only one connection is opened per session.
      if (prevMemoizedSupplier != null) {
         supplier = prevMemoizedSupplier;
      }

      // Concurrent callers sharing one supplier block in get() until the first build finishes; a
      // failed build leaves the same supplier in the session, so the next request tries again.
      return supplier.get().adapter;
   }

   private DataServiceSessionContext newDsSessionContextFor(final String clientId) {
      // Checked before the registry lookup and connection setup so an interrupted request stops
      // before any remote work.
      cancelIfInterrupted();

      List<LinkedVcGroup> linkedVcGroups = Arrays.asList(
            VimSessionUtil.getLinkedVcGroupRegistryByClientId(clientId)
                          .getLinkedVcGroups());

      // onlyInvSvcNodes also returns true for an empty group list, so a client with no linked
      // groups gets the fallback as well.
      if (onlyInvSvcNodes(linkedVcGroups)) {
         _logger.info("Will not wire RISE data provider infrastructure because "
                      + "there are only nodes with InventoryService.");
         // A context with no closeable resource, so sessionEnded finds nothing to close for it.
         return new DataServiceSessionContext(_isa); // fallback adapter
      }

      final ServiceLocator serviceLocator
            = new ComponentManagerServiceLocator(_keystoreService,
                                                 _componentManagerService,
                                                 linkedVcGroups);
      // The first connection is opened eagerly, so failures to reach Data Service Core surface
      // during this build rather than on a later query.
      QueryServiceConnection connection = connectToDsCore(serviceLocator, clientId);

      // Note: the AlienVcAwareQueryService takes ownership of the connection.
      AlienVcAwareQueryService alienVcAwareService = AlienVcAwareQueryService.withAlienVcSupport(
            new AlienVcAwareQueryService.QueryServiceConnectionPolicy() {
               @Override
               public QueryServiceConnection getConnection(
                     ServiceLocator serviceLocator,
                     AuthenticationTokenSource tokenSource) {
                  // Each further connection the alien-VC wrapper asks for is opened the same way
                  // as the first, under this session's clientId.
                  return connectToDsCore(serviceLocator, clientId);
               }
            }, connection, clientId);
      CoreQueryService service;
      QuerySchema schema;
      // If decorating or fetching the schema throws, the wrapper that owns the connection is
      // closed before rethrowing, so no connection outlives a failed build; a failure while
      // closing is attached as suppressed so the original error still surfaces.
      try {
         service = extendWithViseTranslation(alienVcAwareService);
         schema = service.getSchema();
      } catch (RuntimeException e) {
         try {
            alienVcAwareService.close();
         } catch (Exception closeError) {
            e.addSuppressed(closeError);
         }
         throw e;
      }

      // The debug level is checked first so the once-only flag is not used up while debug logging
      // is off; if debug is turned on later, the schema is still dumped once.
      if (_logger.isDebugEnabled()) {
         if(_schemaDumped.compareAndSet(false, true)) {
            _logger.debug("Effective schema of all registered DataProviders: {}", schema);
         }
      }

      // Layering, inside out: the RISE adapter runs queries against the translated service and its
      // schema, the federation adapter combines it with the wrapped legacy adapter, and the
      // request-reducing decorator is outermost.
      DynamicProviderAdapter requestReducingAdapter
            = new ObjectPropertyRequestReducerDecorator(
                  DataServiceMixedFederationAdapter.federateWithLegacyNodes(
                        _isa,
                        new DataServiceRiseModeAdapter(service, schema, _executor),
                        _executor,
                        _searchMetadataQueryCriteria.getMetadataDirectory(),
                        clientId));
      _logger.info("Successfully created new DS Core session for clientId: {}",
                   SessionUtil.getHashedClientId(clientId));
      // The alien-VC wrapper is the resource closed when the session ends, which also releases the
      // connection it took ownership of.
      return new DataServiceSessionContext(requestReducingAdapter, alienVcAwareService);
   }

   /**
    * Nothing is done here; the session context is only built on the first data request.
    */
   public void sessionStarted(HttpSessionEvent httpSessionEvent, Locale locale) throws Exception {
      // The session context is created lazily on the first data request.
   }

   /**
    * Tears down the session's context, ignoring events without an event or session object.
    */
   public void sessionEnded(HttpSessionEvent httpSessionEvent) throws Exception {
      if (httpSessionEvent == null) {
         return;
      }

      HttpSession session = httpSessionEvent.getSession();
      if (session == null) {
         return;
      }

      // The supplier is removed before closing, so a request that still reaches this session
      // cannot pick up a closed context.
      Supplier<DataServiceSessionContext> ctxSupplier =
            (Supplier<DataServiceSessionContext>) SessionUtil.removeData(SESSION_KEY_DS2_CONTEXT, session);
      if (ctxSupplier == null) {
         return; // no session context was stored, do nothing
      }

      // If the supplier had not been invoked yet, get() builds the context here, just before it is
      // closed.
      DataServiceSessionContext ctx = ctxSupplier.get();
      AutoCloseable connection = ctx.connection;
      // The connection is null for fallback contexts, which hold nothing to close.
      if (connection != null) {
         _logger.info("Closing DS session for HttpSession 0x{} clientId: {}",
                      Integer.toHexString(System.identityHashCode(session)),
                      SessionUtil.getHashedClientId(session));
         // Close failures are only logged as a warning, so session teardown carries on.
         try {
            connection.close();
         } catch (Exception e) {
            _logger.warn("Error while closing data provider session", e);
         }
      }
   }

   /**
    * Every connection receives the same shared executor, lookups and thresholds; only the service
    * locator and clientId vary between calls.
    */
   private QueryServiceConnection connectToDsCore(final ServiceLocator serviceLocator, final String clientId) {
      return QueryServiceConnectionFactory.getConnection(
            serviceLocator, _executor,
            _vapiTypeProvider, _vlsiHttpConfigFactory, _vapiConnectionFactory,
            _clientProviders, _vcenterDataProviderFactoryLookup, _queryModelLookup,
            _ssoService, retrieveVmomiVersion(), clientId,
            _dataAdapterConfiguration.getRiseAdapterLoginThreshold(),
            _dataAdapterConfiguration.getRiseAdapterOperationThreshold());
   }

   /**
    * Wraps the delegate, inside out, with Inventory Service tagging,
    * AllowMultipleModelKeyPredicates, then WebClientDerivedProperties unless
    * BuildProperties.isH5Client() holds, and finally a cancellation-check wrapper.
    */
   private CoreQueryService extendWithViseTranslation(CoreQueryService delegate) {
      // Add AllowMultipleModelKeyPredicates wrapper
      CoreQueryService allowMultipleModelKeyPredicates
            = new AllowMultipleModelKeyPredicates(
                  InventoryServiceTaggingQueryModel.withInvSvcTagging(delegate));

      // Add WebClientDerivedProperties wrapper
      final CoreQueryService webClientDerivedPropertySupport
            = (BuildProperties.isH5Client())
                  ? allowMultipleModelKeyPredicates
                  : WebClientDerivedProperties.withWebClientDerivedProperties(allowMultipleModelKeyPredicates);

      // The outermost wrapper checks the thread's interrupt flag before each schema fetch and
      // query, throwing CancellationException instead of starting the call.
      return new CoreQueryService() {
        @Override
        public QuerySchema getSchema() {
          cancelIfInterrupted();
          return webClientDerivedPropertySupport.getSchema();
        }

        @Override
        public ResultSet executeQuery(Query query) {
          cancelIfInterrupted();
          return webClientDerivedPropertySupport.executeQuery(query);
        }
      };
   }

   /**
    * An explicit "dataservice.vmodl.version" value wins: for example "newest" is uppercased to
    * "NEWEST" and resolves to VmomiVersion.NEWEST.
    */
   private VmomiVersion retrieveVmomiVersion() {
      // Power user way to force use of a specific version
      String versionProp = _configurationService.getProperty("dataservice.vmodl.version");
      if (versionProp != null) {
         try {
            return VmomiVersion.valueOf(versionProp.toUpperCase());
         } catch (RuntimeException e) {
            // An unknown value makes valueOf throw IllegalArgumentException, which is logged and
            // rethrown, so the connection, and with it the session build, fails.
            _logger.error("Unsupported Value '{}' for {}", versionProp, "dataservice.vmodl.version");
            throw e;
         }
      }

      // Fallback way through boolean value
      Boolean useUnstableVmodl = BooleanUtils
            .toBooleanObject(_configurationService.getProperty("use.unstable.vmodl"));
      // BooleanUtils.toBooleanObject maps "true", "yes" and "on" to TRUE, "false", "no" and "off"
      // to FALSE, and anything else, including an absent property, to null; thus "yes" gives
      // NEWEST while unset or "maybe" gives PUBLIC.
      return (useUnstableVmodl == null || useUnstableVmodl.booleanValue() == false) ? VmomiVersion.PUBLIC
            : VmomiVersion.NEWEST;
   }

   /**
    * Throws IllegalStateException when the client id is null or no SSO token is registered for it.
    */
   private void requireTokenInSession(String clientId) {
      if (clientId == null) {
         throw new IllegalStateException("Data Service invoked a HttpSession " +
               "without clientId, but a clientId is required.");
      } else if (AuthSessionUtil.getSsoToken(clientId) == null) {
         // Fail fast if there is no session token to be used for authentication.
         throw new IllegalStateException("Data Service invoked in a user's " +
               "session lacking authentication token, but a token is required.");
      }
   }

   /**
    * isInterrupted() reads the flag without clearing it, so the thread's interrupt status stays
    * set for callers higher up.
    */
   private static void cancelIfInterrupted() {
      if (Thread.currentThread().isInterrupted()) {
         throw new CancellationException(
               String.format("Call to %s was cancelled.", DataServiceCoreAdapter.class.getSimpleName()));
      }
   }

   /**
    * Returns true only if every VcService in every group is pre-RISE; groups with no services, or
    * no groups at all, also yield true, while a single null service yields false.
    */
   private static boolean onlyInvSvcNodes(Collection<LinkedVcGroup> linkedVcGroups) {
      assert linkedVcGroups != null;
      for (LinkedVcGroup vcGroup : linkedVcGroups) {
         for (VcService vc : vcGroup.getVcServices()) {
            if (hasInvSvc(vc) == false) {
               return false;
            }
         }
      }

      return true;
   }

   private static boolean hasInvSvc(VcService vc) {
      if (vc == null) {
         return false;
      }

      // A service version before RISE is taken to mean the node runs Inventory Service; null
      // services were handled above.
      return VersionAnalyzer.isVersionBeforeRise(vc.getServiceVersion());
   }

   /**
    * Holds the adapter of a session and the resource to close when the
    * session ends.
    */
   private static final class DataServiceSessionContext {

      /**
       * The adapter wrapping the current session's connection.
       */
      final DynamicProviderAdapter adapter;

      /**
       * Resource freed when the session ends; may be null.
       */
      final AutoCloseable connection;

      DataServiceSessionContext(DynamicProviderAdapter adapter,
                                AutoCloseable connection) {
         // The assertion only runs with assertions enabled; the fallback constructor below passes
         // a null connection on purpose.
         assert adapter != null;
         this.adapter = adapter;
         this.connection = connection;
      }
      DataServiceSessionContext(DynamicProviderAdapter adapter) {
         this(adapter, null);
      }
   }

}
