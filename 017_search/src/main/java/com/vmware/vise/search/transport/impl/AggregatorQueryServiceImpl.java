/*
 * Answers queries for a VC group whose query services cannot federate, keeping one single-VC
 * LinkedQueryServiceImpl per VC and choosing on each call which of them to ask. A targeted query
 * goes to that VC's service, a non-federated one to the startup VC's service, and a federated one
 * to all of them, run in parallel on the pool supplied by the factory. Per-service results are
 * merged into an AggregatedResultImpl whose streams, execution details and disposal span all
 * sub-results, while dispose on the aggregator releases every sub-service.
 */
package com.vmware.vise.search.transport.impl;

import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vise.search.QueryExecutionDetails;
import com.vmware.vise.search.auth.internal.AuthDataRegistryLocator;
import com.vmware.vise.search.impl.QueryContext;
import com.vmware.vise.search.transport.QueryOptions;
import com.vmware.vise.search.transport.QueryService;
import com.vmware.vise.search.transport.QueryServiceException;
import com.vmware.vise.search.transport.QueryServiceResult;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vmomi.vc.VcAwareSharedHttpConfigPool;

import java.io.InputStream;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A query service implementation that dispatches queries to multiple query services.
 * On startup it creates a {@link LinkedQueryServiceImpl QS instance} for each VC
 * service in the provided vc group. Retrieving the results from all underlying query
 * services is done in parallel.
 */
public final class AggregatorQueryServiceImpl implements QueryService {
   private static final Logger log = LoggerFactory.getLogger(AggregatorQueryServiceImpl.class);

   /**
    * Keyed by VcService, so looking up a targeted VC depends on that type's equals and hashCode.
    * The map also holds the startup VC's service when the group list lacked it.
    */
   private final Map<VcService, QueryService> _standaloneServices;
   private final QueryService _startupService;
   private final ExecutorService _queryTasksPool;
   
   public AggregatorQueryServiceImpl(final LinkedVcGroup linkedGroup,
                                     final VcAwareSharedHttpConfigPool httpConfigPool,
                                     final ExecutorService queryTasksPool,
                                     final PrivateKey signingPrivateKey,
                                     final AuthDataRegistryLocator authDataRegistryLocator) {
      _queryTasksPool = queryTasksPool;
      
      final Collection<VcService> vcServices = linkedGroup.getVcServices();
      _standaloneServices = new HashMap<VcService, QueryService>(vcServices.size());
      for (VcService vcSvc : vcServices) {
         final LinkedQueryServiceImpl qs =
                          new LinkedQueryServiceImpl(LinkedQueryServiceGroup.createForStandalone(vcSvc),
                                                     httpConfigPool, signingPrivateKey, authDataRegistryLocator);
         _standaloneServices.put(vcSvc, qs);
      }
      // If the startup VC is missing from the group list, a service is still created for it and
      // added to the map, so _startupService is set even then and isMultiVc counts it as well.
      QueryService qs4SartupVc = _standaloneServices.get(linkedGroup.getStartUpVcService());
      if (qs4SartupVc == null) {
         final VcService startupVc = linkedGroup.getStartUpVcService();
         log.warn("In supplied LinkedVcGroup startup VC service {} was not present in " +
                     "the service list. This may indicate problem with vCenter Lookup Service records.",
                  startupVc.getServiceUrl());

         final LinkedQueryServiceImpl qs =
            new LinkedQueryServiceImpl(LinkedQueryServiceGroup.createForStandalone(startupVc),
                                       httpConfigPool, signingPrivateKey, authDataRegistryLocator);
         _standaloneServices.put(startupVc, qs);
         qs4SartupVc = qs;
      }
      _startupService = qs4SartupVc;
   }
   
   /**
    * {@inheritDoc}<br/>
    * When all underlying query services fail to execute the supplied query
    * {@code QueryServiceException} is thrown. 
    */
   @Override
   public QueryServiceResult query(final String query, final QueryOptions queryOptions,
                                   final QueryContext queryContext)
                     throws QueryServiceException, InterruptedException {

      final Collection<QueryService> subServices;

      final VcService targetVcService = queryContext.getTargetSpecificVcService();
      if (targetVcService != null) {
         // the caller explicitly requested target of specific VC
         // forward the query to the underlying query service of this VC.
         // (Note: if the VC is not in the scope of this
         // aggregator impl, null is returned).
         final QueryService subService = _standaloneServices.get(targetVcService);
         // A VC outside this group yields null, not an empty result and not an exception.
         if (subService == null) {
            log.debug("Returning empty result for query which targets VC without query service: " +
                            "VcService(guid={}, url={}, version={})",
                      targetVcService.getServiceGuid(),
                      targetVcService.getServiceUrl(),
                      targetVcService.getServiceVersion());
            return null;
         }

         log.debug("Dispatching query which targets VcService(guid={}, url={}, version={})",
                   targetVcService.getServiceGuid(),
                   targetVcService.getServiceUrl(),
                   targetVcService.getServiceVersion());
         subServices = Collections.singletonList(subService);
      } else if (queryOptions.federated == false) {
         log.debug("Dispatching non-federated query which targets no specific VC to startup query service");
         subServices = Collections.singletonList(_startupService);
      } else {
         log.debug("Dispatching federated query to all query services");
         // Federated queries go to every entry of the map, including a startup service added by
         // the constructor.
         subServices = _standaloneServices.values();
      }

      final List<QueryServiceResult> subResults;
      // We've handled the query federation "manually" by sending the query
      // to each underlying standalone QS instance so there's no need to
      // instruct the QS to execute federated query.
      final boolean isFederatedQuery = queryOptions.federated;
      // The flag is changed on the caller's QueryOptions object itself, and the finally block
      // restores it whether or not collection throws.
      queryOptions.federated = false;
      try {
         subResults = collectResultsFromServices(subServices, query, queryOptions, queryContext);
         // The list is empty only on the parallel path, when every sub-service failed; their
         // exceptions were logged and dropped, so this exception carries no cause.
         if (subResults.isEmpty()) {
            throw new QueryServiceException("No Inventory Service responded to query.");
         }
      } finally {
         queryOptions.federated = isFederatedQuery; // restore
      }

      return new AggregatedResultImpl(subResults);
   }

   private List<QueryServiceResult> collectResultsFromServices(final Collection<QueryService> subqueryServices,
                                                               final String query,
                                                               final QueryOptions queryOptions,
                                                               final QueryContext queryContext)
                                                  throws QueryServiceException, InterruptedException {
      // With one service the query runs on the calling thread and any exception it throws
      // propagates unchanged, unlike the parallel path, where failures are swallowed.
      if (subqueryServices.size() == 1) {
         // no need to run this in threads.
         final QueryServiceResult result = subqueryServices.iterator().next().query(query, queryOptions, queryContext);
         return Collections.singletonList(result);
      }

      final List<Runnable> qsTasks = new ArrayList<Runnable>(subqueryServices.size());

      // Holds one slot per service in iteration order. Each task writes only its own index, so
      // tasks never share a slot, and slots of failed tasks stay null.
      final QueryServiceResult[] candidateResults =
         new QueryServiceResult[subqueryServices.size()];
      final HttpServletRequest clientSessionSrc = SessionUtil.getHttpRequest();
      int actionIdx = 0;
      for (final QueryService currentQs : subqueryServices) {
         // Copied into a final local because the anonymous Runnable cannot capture the changing
         // actionIdx.
         final int index = actionIdx;

         qsTasks.add(new Runnable() {
            @Override
            public void run() {
               try {
                  // Copy session info from the calling thread to the QS
                  // executor thread so that the sub-QS can access session details.
                  SessionUtil.setHttpRequest(clientSessionSrc);
                  final QueryServiceResult result = currentQs.query(query, queryOptions, queryContext);
                  candidateResults[index] = result;
               } catch (Exception e) {
                  String msg = String.format("QueryService %s failed to respond: %s: %s",
                                             currentQs, e.getClass().getName(), e.getMessage());
                  log.info(msg, e);
               } finally {
                  // Clearing the request stops a reused pool thread from carrying this caller's
                  // request into a later task.
                  SessionUtil.setHttpRequest(null);
               }
            }
         });
         ++actionIdx;
      }

      // Tasks run on the pool supplied by the factory, and the array below is read once this call
      // returns.
      ExecutorUtil.executeTasks(qsTasks, _queryTasksPool);
      
      final List<QueryServiceResult> validResults =
                                        new ArrayList<QueryServiceResult>(subqueryServices.size());
      // Example: with three services where the second throws, the slots are [r1, null, r3] and the
      // returned list is [r1, r3].
      for (QueryServiceResult result : candidateResults) {
         // collect non-error result instances
         if (result != null) {
            validResults.add(result);
         }
      }
      return validResults;
   }
   
   /**
    * {@inheritDoc}<br/>
    * Disposes all underlying query services. 
    */
   @Override
   public void dispose() {
      // Disposes every entry, including a startup service added by the constructor; the shared
      // thread pool belongs to the factory and is not shut down here.
      for (QueryService qs : _standaloneServices.values()) {
         qs.dispose();
      }
   }
   
   @Override
   public String getServiceVersion() {
      // Reports the version of the startup VC's service only, not of the other VCs.
      return _startupService.getServiceVersion();
   }
   
   /**
    * {@inheritDoc}<br/>
    * Returns {@code true} if the current query service connects 
    * to multiple VCs, or {@code false} if it connects to a standalone VC.
    */
   @Override
   public boolean isMultiVc() {
      // Counts map entries, which include a startup service added by the constructor, so one
      // listed VC plus a missing startup VC counts as multi-VC.
      return _standaloneServices.size() > 1;
   }

   /**
    * Merges sub-results without copying their data: streams are gathered lazily, execution details
    * are unioned up front, and disposal is passed to every sub-result.
    */
   private static final class AggregatedResultImpl implements QueryServiceResult {
      private final List<QueryServiceResult> _results;
      private final List<InputStream> _responseStreams;
      private final QueryExecutionDetails _executionDetails;
      private boolean _isRead = false;

      public AggregatedResultImpl(List<QueryServiceResult> results) {
         _results = results;
         _responseStreams = new ArrayList<InputStream>();

         // A set, so a service reported by several sub-results appears only once.
         final Set<String> queriedServices = new HashSet<String>();
         for (QueryServiceResult r : _results) {
            queriedServices.addAll(r.getQueryExecutionDetails().getQueriedServices());
         }
         _executionDetails = new QueryExecutionDetails(queriedServices);
      }

      @Override
      public Collection<InputStream> getResponseStreams() {
         // The flag makes the concatenation happen once; later calls return the same list instead
         // of appending the streams again.
         if (!_isRead) {
            for (QueryServiceResult r : _results) {
               _responseStreams.addAll(r.getResponseStreams());
            }
            _isRead = true;
         }
         return _responseStreams;
      }

      @Override
      public Unmarshaller getUnmarshaller() {
         // Uses the first sub-result's unmarshaller for all streams. The query method never builds
         // this object from an empty list, so index 0 exists.
         return _results.get(0).getUnmarshaller();
      }

      @Override
      public QueryExecutionDetails getQueryExecutionDetails() {
         return _executionDetails;
      }

      @Override
      public void dispose() {
         for (QueryServiceResult r : _results) {
            r.dispose();
         }
      }
   }
}
