package com.vmware.vise.data.adapters.core.alien;

import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.internal.adapters.federation.VersionAnalyzer;
import com.vmware.cis.data.internal.adapters.lookup.ServiceLocator;
import com.vmware.cis.data.internal.provider.AuthenticationTokenSource;
import com.vmware.cis.data.internal.provider.util.QueryCommandUtil;
import com.vmware.vise.data.adapters.core.CoreQueryService;
import com.vmware.vise.data.adapters.core.QueryServiceConnection;
import com.vmware.vise.search.auth.AuthDataRegistryHelper;
import com.vmware.vise.search.auth.internal.AuthDataRegistryInternal;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistryListener;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A QueryService proxy which chooses whether to execute the query on the
 * local DataService or on an alien DataService.
 *
 */
public final class AlienVcAwareQueryService
      implements CoreQueryService
               , AutoCloseable
               , LinkedVcGroupRegistryListener
{
   /**
    * Only methods that are not shown here log through this logger; the factory and constructor do
    * not.
    */
   private static final Logger _logger =
         LoggerFactory.getLogger(AlienVcAwareQueryService.class);

   /**
    * This is used to create QueryServices for the alien DataServices.
    * When the corresponding alien LinkedVcGroup is removed the proxy
    * closes the QueryService.
    */
   public interface QueryServiceConnectionPolicy {
      /**
       * Get a new query service according to the given
       * connectionParams and credentials if needed.
       *
       * @param vcServiceLocator non-null locator holding endpoint(s) of the
       *                         vcenter service instance.
       * @param authTokenSource   non-null authentication token source.
       *
       * @return a new query service connection. Must return valid,
       *         non-null connection.
       * @throws IllegalArgumentException if connection for the given arguments
       *                                  cannot be established.
       */
      QueryServiceConnection getConnection(
         ServiceLocator vcServiceLocator,
         AuthenticationTokenSource authTokenSource
         );
   }


   /** Factory method. */
   public static AlienVcAwareQueryService withAlienVcSupport(
         QueryServiceConnectionPolicy alienQueryServicePolicy,
         QueryServiceConnection localQueryService,
         String clientId)
   {
      // Checked only when assertions are enabled; otherwise a null fails later, at its first use.
      assert alienQueryServicePolicy != null;
      assert localQueryService != null;
      assert clientId != null;

      AuthDataRegistryInternal authDataRegistry =
            (AuthDataRegistryInternal) AuthDataRegistryHelper.getAuthDataRegistryByClientId(clientId);

      AlienVcAwareQueryService result =
            new AlienVcAwareQueryService(
                  alienQueryServicePolicy,
                  localQueryService,
                  authDataRegistry);

      LinkedVcGroupRegistry groupRegistry =
            VimSessionUtil.getLinkedVcGroupRegistryByClientId(clientId);
      // The listener is added before existing groups are scanned so that no group added in between
      // is missed. A group seen both ways is handled by putIfAbsent in onAddAlienVcGroup.
      groupRegistry.addLinkedVcGroupRegistryListener(result);
      for (LinkedVcGroup group : groupRegistry.getLinkedVcGroups()) {
         // Startup groups are served by the local DataService and never get an alien connection.
         if (!isStartupGroup(group, groupRegistry)) {
            result.onAddAlienVcGroup(group);
         }
      }

      return result;
   }

   /** Private constructor. Please use the factory method. */
   private AlienVcAwareQueryService(
         QueryServiceConnectionPolicy alienQueryServicePolicy,
         QueryServiceConnection localQueryService,
         AuthDataRegistryInternal authDataRegistry)
   {
      assert alienQueryServicePolicy != null;
      assert localQueryService != null;
      assert authDataRegistry != null;

      _connectionPolicy = alienQueryServicePolicy;
      _localQueryService = localQueryService;
      _authDataRegistry = authDataRegistry;
      // Group events change this map while executeQuery iterates it. The concurrent map allows
      // that without ConcurrentModificationException.
      _alienQueryServiceByVcGroup = new ConcurrentHashMap<>();
   }

   /**
    * {@inheritDoc}
    * Chooses whether to execute the query on the local DataService
    * or on an alien DataService.
    */
   @Override
   public ResultSet executeQuery(Query query) {
      assert query != null;
      @SuppressWarnings("deprecation")
      QueryService service = chooseQueryService(query);
      // The query always goes to exactly one service, local or alien. Results are never merged.
      return QueryCommandUtil
            .toCommand(service, query)
            .fetch();
   }

   /** {@inheritDoc} Returns the local DataService schema. */
   @Override
   public QuerySchema getSchema() {
      // The schema always comes from the local service, even for queries routed to an alien one.
      return _localQueryService.getQueryService().getSchema();
   }

   /** {@inheritDoc} Closes the local DataService and all alien DataServices. */
   @Override
   public void close() throws Exception {
      // silentlyClose swallows failures, so one broken connection does not stop the rest from
      // closing. Entries stay in the map afterwards.
      silentlyClose(_localQueryService);
      for (AlienQueryServiceInfo alienService : _alienQueryServiceByVcGroup.values()) {
         silentlyClose(alienService.queryService);
      }
   }

   /** {@inheritDoc} */
   @Override
   public void onGroupEvent(Event event) {
      assert event != null;
      // Operations other than add and remove are ignored.
      if (Event.GroupOp.add.equals(event.operation)) {
         if (isStartupGroupEvent(event)) {
            _logger.info("Skipping startup LinkedVcGroup responsible for VC GUIDs {}." +
                  " Startup groups are not considered alien.",
                  getVcGuids(event.group.getVcServices()));
         } else {
            onAddAlienVcGroup(event.group);
         }
      } else if (Event.GroupOp.remove.equals(event.operation)) {
         onRemoveAlienVcGroup(event.group);
      }
   }

   /**
    * Create an adapter connection to an alien VC instance.
    */
   private void onAddAlienVcGroup(LinkedVcGroup alienVcGroup) {
      assert alienVcGroup != null;

      logAlienLinkedVcGroup(alienVcGroup);

      Collection<VcService> sameVersionVcServices =
            onlySupported(alienVcGroup.getVcServices());
      // A group whose VCs are all too old or too new gets no connection. A later remove event for
      // it finds nothing to close.
      if (sameVersionVcServices.isEmpty()) {
         _logger.info("Ignore LinkedVcGroup with no supported VCs: {}",
               getVcGuids(alienVcGroup.getVcServices()));
         return;
      }

      // The connection is opened before the map is checked, so a duplicate registration briefly
      // opens a second connection, which is then closed. If the policy throws, the exception
      // propagates and nothing is registered.
      AlienQueryServiceInfo alienService = createAlienQueryService(sameVersionVcServices);

      // putIfAbsent keeps the first registration, even when two adds for the same group race.
      AlienQueryServiceInfo existing = _alienQueryServiceByVcGroup.putIfAbsent(
            alienVcGroup,
            alienService);
      if (existing != null) {
         _logger.warn("Tried to register multiple times the same LinkedVcGroup {}", alienVcGroup);
         silentlyClose(alienService.queryService);
      } else {
         _logger.info("Registered alien LinkedVcGroup responsible for VC GUIDs {}",
               alienService.vcGuids);
      }
   }

   /**
    * Destroy the adapter to an alien VC instance.
    */
   private void onRemoveAlienVcGroup(LinkedVcGroup alienVcGroup) {
      assert alienVcGroup != null;

      AlienQueryServiceInfo alienService =
            _alienQueryServiceByVcGroup.remove(alienVcGroup);
      if (alienService != null) {
         _logger.info("Unregistered alien LinkedVcGroup responsible for VC GUIDs {}",
               alienService.vcGuids);
         silentlyClose(alienService.queryService);
      }
   }

   /**
    * If the {@link Query} specifies VC instances that are not handled by the
    * local DataService, returns the alien DataService that handles those VC
    * instances.
    * Returns the local DataService in all other cases.
    */
   private QueryService chooseQueryService(Query query) {
      assert query != null;

      if (_alienQueryServiceByVcGroup.isEmpty()) {
         // No alien VC instances -> the query can target only the local VC.
         // Try this first to avoid running the filter analyzer.
         _logger.trace("No alien VCs registered. Executing query on local DataService.");
         return _localQueryService.getQueryService();
      }

      // Null means the filter names no specific VC GUIDs. An empty set is not treated as null:
      // containsAll succeeds on it, so the first alien service wins.
      Set<String> queryVcGuids = VcGuidFilterAnalyzer.getVcGuidsForFilter(query.getFilter());
      if (queryVcGuids == null) {
         // This query is targeted generally at all VC instances -> execute it only on the
         // local DataService. If we were to execute on each alien DataService too, the
         // accumulated results would likely contain duplicate objects.
         _logger.debug("Query targets no specific VC GUIDs. Executing query on local DataService.");
         return _localQueryService.getQueryService();
      }

      _logger.debug("Query targets VC GUIDs {}", queryVcGuids);

      for (AlienQueryServiceInfo alienService : _alienQueryServiceByVcGroup.values()) {
         // Every queried GUID must belong to the same group. For a group {A, B}, a query for {A}
         // goes alien, while {A, C} falls through to local. If several groups match, the first in
         // map iteration order wins.
         if (alienService.vcGuids.containsAll(queryVcGuids)) {
            // TODO Check that the local DataService knows about the alien VC GUIDs.
            //      The local VC might be heterogeneous with other VCs. In this
            //      case it needs to issue the query to the alien DataService
            //      while also propagating it to other local VCs.
            _logger.debug("Executing query on alien DataService responsible for VC GUIDs {}",
                  alienService.vcGuids);
            return alienService.queryService.getQueryService();
         }
      }

      // No single alien DataService knows about the queried VC GUIDs
      // -> the query is ambiguous.
      // TODO Split the query to relevant alien and local VC GUIDs and
      //      execute it separately on each DataService.
      //      (This works only for data providers which can fetch objects by VC GUID,
      //      for example when filtering by 'vim.HostSystem.vcId'.
      //      Will not work with 'vim.Datastore.vms.vcId'.)
      _logger.debug("Did not find alien DataService for VC GUIDs {}." +
            " Executing query on local DataService.", queryVcGuids);
      return _localQueryService.getQueryService();
   }

   private void logAlienLinkedVcGroup(LinkedVcGroup linkedVcGroup) {
      // Skips building endpoint strings when INFO logging is off.
      if (!_logger.isInfoEnabled()) {
         return;
      }

      Collection<VcService> vcServices = linkedVcGroup.getVcServices();
      _logger.info("Discovered alien LinkedVcGroup with {} VC services", vcServices.size());

      for (VcService vcService : vcServices) {
         _logger.info(
               "Discovered alien VcService [url='{}', guid='{}', version='{}'] "
             + "with service endpoints: {}",
               vcService.getServiceUrl(),
               vcService.getServiceGuid(),
               vcService.getServiceVersion(),
               Arrays.toString(vcService.getServiceEndPoints()));
      }
   }

   /**
    * Given the list of {@link VcService}s obtained from the
    * LinkedVcGroupRegistry, creates an adapter (QueryService)
    * for an alien vCenter instance.
    *
    * @param vcServices non-null, non-empty list of VC instances which can be queried
    *                   through a single entry point (the VC at serviceUri).
    */
   private AlienQueryServiceInfo createAlienQueryService(Collection<VcService> vcServices) {
      assert vcServices != null;
      assert !vcServices.isEmpty();

      ServiceLocator alienVcLocator =
            new LinkedVcGroupBasedServiceLocator(vcServices);
      AuthenticationTokenSource alienVcAuthTokenSource =
            AuthDataBasedAuthenticationTokenSource.forVcServices(
                  vcServices, _authDataRegistry);
      // Per the policy contract this throws IllegalArgumentException when no connection can be
      // made.
      QueryServiceConnection alienQueryService =
            _connectionPolicy.getConnection(alienVcLocator, alienVcAuthTokenSource);
      // Only the GUIDs of supported services are recorded, so queries for filtered-out VCs in this
      // group route locally.
      Set<String> alienVcGuids = getVcGuids(vcServices);
      return new AlienQueryServiceInfo(alienQueryService, alienVcGuids);
   }

   private static Set<String> getVcGuids(Collection<VcService> vcs) {
      assert vcs != null;

      // A set, so duplicate GUIDs across services collapse into one entry.
      Set<String> result = new HashSet<>(vcs.size());
      for (VcService vc : vcs) {
         result.add(vc.getServiceGuid());
      }
      return result;
   }

   private static boolean isStartupGroupEvent(LinkedVcGroupRegistryListener.Event event) {
      assert event != null;

      LinkedVcGroupRegistry groupRegistry =
            VimSessionUtil.getLinkedVcGroupRegistry(event.session);
      return isStartupGroup(event.group, groupRegistry);
   }

   private static boolean isStartupGroup(
         LinkedVcGroup group,
         LinkedVcGroupRegistry groupRegistry)
   {
      assert group != null;
      assert groupRegistry != null;

      for (LinkedVcGroup startupGroup : groupRegistry.getUtils().getStartupLinkedVcGroups()) {
         // Identity comparison: an equal but distinct group instance is not treated as a startup
         // group.
         if (group == startupGroup) {
            return true;
         }
      }
      return false;
   }

   private static void silentlyClose(QueryServiceConnection queryServiceConnection) {
      assert queryServiceConnection != null;
      try {
         queryServiceConnection.close();
      } catch (Exception ex) {
         // Close failures are logged only at DEBUG and never rethrown.
         _logger.debug("Error while closing query service", ex);
      }
   }

   /**
    * Removes vcServices that are too new or too old.
    */
   private static Collection<VcService> onlySupported(Collection<VcService> vcServices) {
      assert vcServices != null;

      List<VcService> result = new ArrayList<>(vcServices.size());
      for (VcService vcService : vcServices) {
         String vcVersion = vcService.getServiceVersion();
         // Versions before the cutoff and versions that are too new are both left out of the
         // result. Only the remaining services get an alien connection.
         if (VersionAnalyzer.isVersionBeforeRise(vcVersion)) {
            _logger.info("Will use InventoryService adapter for legacy alien VcService [url='{}', guid='{}', version='{}']",
                  vcService.getServiceUrl(),
                  vcService.getServiceGuid(),
                  vcService.getServiceVersion());
         } else if (VersionAnalyzer.isVersionTooNew(vcVersion)) {
            _logger.info("Ignore alien VcService because it is too new [url='{}', guid='{}', version='{}']",
                  vcService.getServiceUrl(),
                  vcService.getServiceGuid(),
                  vcService.getServiceVersion());
         } else {
            result.add(vcService);
         }
      }

      return result;
   }

   /** Info needed to create adapter connection to an alien DataService. */
   private static final class AlienQueryServiceInfo {
      final QueryServiceConnection queryService;
      final Set<String> vcGuids;

      AlienQueryServiceInfo(QueryServiceConnection queryService, Set<String> vcGuids) {
         this.queryService = queryService;
         this.vcGuids = vcGuids;
      }
   }

   private final QueryServiceConnectionPolicy _connectionPolicy;
   private final QueryServiceConnection _localQueryService;
   private final AuthDataRegistryInternal _authDataRegistry;

   /** Key: VC group, Value: alien QueryService info */
   private final ConcurrentMap<LinkedVcGroup, AlienQueryServiceInfo> _alienQueryServiceByVcGroup;
}
