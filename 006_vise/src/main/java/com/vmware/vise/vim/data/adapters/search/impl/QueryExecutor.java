/*
 * Runs batches of search requests against the query services that hold the referenced objects,
 * sending one copy of each request to each service on a thread pool and returning one result per
 * request in the caller's order. execute first finds the services for each request and turns
 * requests with no service into empty error results. For a multi-service request that asks for a
 * page past the first item, it also sends one-item probe requests in the same parallel round as
 * the full requests. When the probes show that more than one service has matches, the full results
 * are dropped and the request is run again in a second round with a widened page that starts at
 * the first item. All results are then grouped by request, combined in a MergedResultSet when a
 * request has several, and placed in the caller's order. A failure in an individual search becomes
 * a result that carries the exception instead of being thrown.
 */
package com.vmware.vise.vim.data.adapters.search.impl;

import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.search.Match;
import com.vmware.vise.search.ResponseSpec;
import com.vmware.vise.search.ResultSet;
import com.vmware.vise.search.SearchService;
import com.vmware.vise.search.model.ModelUtils;
import com.vmware.vise.search.transport.AuthenticationException;
import com.vmware.vise.search.transport.HostConnectException;
import com.vmware.vise.search.transport.QueryService;
import com.vmware.vise.search.transport.QueryServiceException;
import com.vmware.vise.search.transport.QueryServiceIndex;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.concurrent.ThreadPoolProfiler;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.data.adapters.search.QueryRequest;
import com.vmware.vise.vim.data.adapters.search.QueryResult;
import com.vmware.vise.vim.data.adapters.search.QueryServiceAuthenticationError;
import com.vmware.vise.vim.data.adapters.search.QueryServiceConnectionError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields hold no per-call state apart from the login flag, and each execute call creates its own
 * QueryRequestExecutor, so one instance can serve several calls at once.
 */
final public class QueryExecutor
{
   /**
    * Resource keys resolved through Utils.getLocalizedString; the localized text is then used as a
    * String.format pattern with the failing service's URL as its argument.
    */
   private static final String CONNECTION_ERROR_KEY = "error.queryService.connectionError";
   private static final String AUTHENTICATION_ERROR_KEY = "error.queryService.authenticationError";

   private static final Logger _logger = LoggerFactory.getLogger(QueryExecutor.class);

   /**
    * Performs each individual search; it is called from pool threads and from the calling thread
    * alike.
    */
   private final SearchService _searchService;
   /**
    * Maps server guids to query services and supplies the defaults used when a request's objects
    * can't all be mapped.
    */
   private final QueryServiceIndex _queryServiceIndex;

   /**
    * Builds a result with no matches, no facets, a zero count and empty service sets that carries
    * the given error, which is null for requests that had no query service; it reports sorted and
    * paged as true.
    */
   private static QueryResult createErrorResult(final QueryRequest queryRequest, final Exception error)
   {
      ResultSet resultSet = new ResultSet() {
         @Override
         public List<Match> getMatches()
         {
            return new ArrayList<Match>(0);
         }

         @Override
         public List<FacetInfo> getFacetInfos()
         {
            return new ArrayList<FacetInfo>(0);
         }

         @Override
         public int getMatchCount()
         {
            return 0;
         }

         @Override
         public Exception getError()
         {
            return error;
         }

         @Override
         public Set<String> getQueriedServices()
         {
            return Collections.emptySet();
         }

         @Override
         public Set<String> getIncludedServices()
         {
            return Collections.emptySet();
         }

         @Override
         public boolean getSorted()
         {
            return true;
         }

         @Override
         public boolean getPaged()
         {
            return true;
         }
      };

      return new QueryResult(resultSet, queryRequest);
   }

   /**
    * When true, execute first requires an authenticated session; it is volatile so a value set
    * through setValidateLogin on one thread is seen by execute on others.
    */
   private volatile boolean _validateLogin = true;

   /**
    * Creates a {@link QueryExecutor}.
    * 
    * @param searchService
    *          A non-null {@link SearchService} implementation that will be used
    *          to execute the queries
    * @param threadPool
    *          A non-null {@link ExecutorService} implementation that will be
    *          used to execute the queries in parallel.
    * @param queryServiceIndex
    *          The {@link QueryServiceIndex} used to find the query services
    *          for each request.
    */
   public QueryExecutor(SearchService searchService, ExecutorService threadPool, QueryServiceIndex queryServiceIndex)
   {
      _searchService = searchService;
      _serenityThreadPool = threadPool;
      _queryServiceIndex = queryServiceIndex;

      // The profiler needs a ThreadPoolExecutor; for any other pool it stays null and
      // QueryRequestExecutor skips profiling.
      if (_serenityThreadPool instanceof ThreadPoolExecutor)
      {
         _threadPoolProfiler = new ThreadPoolProfiler((ThreadPoolExecutor) _serenityThreadPool);
      }
      else
      {
         _threadPoolProfiler = null;
      }
   }

   public void setValidateLogin(boolean value)
   {
      _validateLogin = value;
   }

   /**
    * Runs every request of a batch except the first, which runs on the calling thread.
    */
   private final ExecutorService _serenityThreadPool;
   private final ThreadPoolProfiler _threadPoolProfiler;

   /**
    * Execute the specified query requests and return the query results. All
    * queries are executed in parallel (start in parallel) if possible, and the
    * query results are merged by their query requests.
    * 
    * @param queryRequests
    *           A non-null array of query requests
    * @return Results for each specified queries in the same order
    */
   public QueryResult[] execute(QueryRequest[] queryRequests)
   {
      // The session check comes before the empty case, so an unauthenticated caller gets an
      // exception even for an empty array.
      if (_validateLogin)
      {
         MixedUtil.throwIfSessionNotAuthenticated();
      }

      if (queryRequests.length == 0)
      {
         return new QueryResult[0];
      }

      // Keys are the caller's request objects, so duplicate entries collapse into one key and
      // later share a single result.
      Map<QueryRequest, Set<QueryService>> queryServicesByRequest = getQueryServicesByRequest(queryRequests);

      // Requests with no query service are removed from the map here, so neither builder below
      // sees them; their placeholder results join the final list directly.
      List<QueryResult> invalidRequestResults = processEmptyRequests(queryServicesByRequest);

      List<QueryRequest> requestsToExecute = getRequestsToExecute(queryServicesByRequest);

      // The QueryRequests to single result per datacenter.
      Map<QueryRequest, QueryRequest> singleItemToRequestMap = new HashMap<QueryRequest, QueryRequest>();
      // Only multi-service requests asking for a page past the first item get probe requests, one
      // per service; the map lets a probe's results be traced back to the request it stands for.
      List<QueryRequest> singleItemRequests =
            getSingleItemRequests(queryServicesByRequest, singleItemToRequestMap);

      QueryRequestExecutor requestExecutor = new QueryRequestExecutor();

      // Execute the requests to get one result per data center.
      List<QueryRequest> requests = new ArrayList<QueryRequest>();
      // Full requests and probes go out together in one parallel round, so probing adds no extra
      // round of waiting.
      requests.addAll(requestsToExecute);
      requests.addAll(singleItemRequests);
      List<QueryResult> singleResultsToAllResult = requestExecutor.execute(requests);

      // Each call keeps only results whose request is in the given set, which splits the mixed
      // list back into full results and probe results.
      Map<QueryRequest, List<QueryResult>> allResultsByRequest =
            getResultsByRequests(singleResultsToAllResult, new HashSet<QueryRequest>(requestsToExecute));
      Map<QueryRequest, List<QueryResult>> singleResultsByRequest =
            getResultsByRequests(singleResultsToAllResult, new HashSet<QueryRequest>(singleItemRequests));

      // This may remove entries from allResultsByRequest: a request that needs a second round
      // loses its first-round results here, so they are not merged with the re-run.
      List<QueryRequest> multipleResultRequests =
            extractMultiAdapterRequests(allResultsByRequest, singleResultsByRequest, singleItemToRequestMap);

      // Execute the single request to get the exact query page.
      List<QueryResult> finalResults = requestExecutor.execute(multipleResultRequests);

      // Placeholders, kept first-round results and second-round results are collected in any
      // order, because they are regrouped by request next.
      List<QueryResult> queryResults = new ArrayList<QueryResult>();
      queryResults.addAll(invalidRequestResults);
      for (List<QueryResult> resultList : allResultsByRequest.values())
      {
         queryResults.addAll(resultList);
      }
      queryResults.addAll(finalResults);

      // mergeResultsByQueryRequest leaves one result per request; orderResult then lays them out
      // in the caller's array order.
      return orderResult(mergeResultsByQueryRequest(queryResults), queryRequests);
   }

   /**
    * Get the requests to be executed to fetch all results.
    *
    * @param queryServicesByRequest
    *           mapping from the query request to the target query services.
    * @return the list requests to execute
    */
   private List<QueryRequest> getRequestsToExecute(
         Map<QueryRequest, Set<QueryService>> queryServicesByRequest)
   {
      assert (queryServicesByRequest != null);

      List<QueryRequest> requests = new ArrayList<QueryRequest>();

      for (QueryRequest queryRequest : queryServicesByRequest.keySet())
      {
         Set<QueryService> services = queryServicesByRequest.get(queryRequest);

         for (QueryService queryService : services)
         {
            // One copy per target service; a request with three services yields three entries, all
            // run in the first round even if the request is re-run later.
            requests.add(QueryRequest.buildQueryRequest(queryRequest, queryService));
         }
      }

      return requests;
   }

   /**
    * Get the requests to be executed to fetch the final page of results.
    *
    * @param queryServicesByRequest
    *           a map of the target query services for every query request.
    * @param singleItemToRequestMap
    *           Map of the additional requests. The key is the new request to be
    *           executed to get the list and the value is the original request.
    * @return The requests that should be executed to fetch the final page of
    *         results.
    */
   private List<QueryRequest> getSingleItemRequests(
         Map<QueryRequest, Set<QueryService>> queryServicesByRequest,
         Map<QueryRequest, QueryRequest> singleItemToRequestMap)
   {
      assert (queryServicesByRequest != null);

      List<QueryRequest> requests = new ArrayList<QueryRequest>();

      for (QueryRequest queryRequest : queryServicesByRequest.keySet())
      {
         Set<QueryService> services = queryServicesByRequest.get(queryRequest);

         // Example: a request on two services with offset 21 qualifies; one with offset 1, or one
         // on a single service that does not report isMultiVc, does not.
         if (isMultiVc(services) && hasOffset(queryRequest))
         {
            QueryRequest singleItemRequest = getSingleItemRequest(queryRequest);
            // The probe is built fresh for each qualifying request, so every original request gets
            // its own entry.
            singleItemToRequestMap.put(singleItemRequest, queryRequest);

            for (QueryService queryService : services)
            {
               requests.add(QueryRequest.buildQueryRequest(singleItemRequest, queryService));
            }
         }
      }

      return requests;
   }

   /**
    * Determines which requests require an additional full query request to an
    * adapter. Returns the requests that should be executed in order to get the
    * full query page.
    *
    * @param allResultsByRequest
    *           The query results by request.
    * @param singleItemResultsByRequest
    *           The object references that are on the desired page of requests
    *           by request.
    * @param singleQueryRequestToOriginalRequestMap
    *           Map of additional requests to make and the original request.
    * @return The query requests that should be executed to get the full query
    *         page.
    */
   private List<QueryRequest> extractMultiAdapterRequests(
         Map<QueryRequest, List<QueryResult>> allResultsByRequest,
         Map<QueryRequest, List<QueryResult>> singleItemResultsByRequest,
         Map<QueryRequest, QueryRequest> singleQueryRequestToOriginalRequestMap)
   {
      assert (allResultsByRequest != null);
      assert (singleItemResultsByRequest != null);
      assert (singleQueryRequestToOriginalRequestMap != null);

      List<QueryRequest> requests = new ArrayList<QueryRequest>();

      for (QueryRequest singleItemRequest : singleItemResultsByRequest.keySet())
      {
         List<QueryResult> singleItemResults = singleItemResultsByRequest.get(singleItemRequest);

         List<QueryResult> relevantResults = new ArrayList<QueryResult>();
         for (QueryResult queryResult : singleItemResults)
         {
            ResultSet result = queryResult.resultSet;
            // A probe counts only if its result set exists and holds at least one match; failed
            // probes carry empty match lists and drop out here.
            if (result != null && result.getMatches() != null && result.getMatches().size() > 0) {
                relevantResults.add(queryResult);
            }
         }

         // If no service matched, or only one service returned at most one match, the first-round
         // results with the caller's offset are kept, since the page then comes from at most one
         // service.
         if (relevantResults.isEmpty()
                  || (relevantResults.size() == 1 && relevantResults.get(0).resultSet.getMatches().size() <= 1))
         {
            // Only a single site or only one reply instance to start with.
            continue;
         }

         QueryRequest originalRequest = singleQueryRequestToOriginalRequestMap.get(singleItemRequest);

         // Widens the original request's page so it starts at the first item, then drops its
         // first-round results so that only the re-run's replies are merged for it.
         adjustMultiServiceResponseSpec(originalRequest);
         allResultsByRequest.remove(originalRequest);

         // Execute the adjusted Query Request against all Query Services to fetch the final page of result.
         for (QueryResult singleItemResult : relevantResults)
         {
            // Only services whose probe found matches are queried again; for example, if three
            // services were probed and two matched, two requests are built.
            requests.add(QueryRequest.buildQueryRequest(originalRequest, singleItemResult.request.getQueryService()));
         }
      }

      return requests;
   }

   private List<QueryResult> processEmptyRequests(Map<QueryRequest, Set<QueryService>> queryServicesByRequest)
   {
      assert (queryServicesByRequest != null);

      List<QueryResult> invalidRequestResults = new ArrayList<QueryResult>();

      for (QueryRequest queryRequest : queryServicesByRequest.keySet())
      {
         // An empty set means no service, not even a default, was found; the request gets a
         // placeholder result with a null error.
         if (queryServicesByRequest.get(queryRequest).isEmpty())
         {
            QueryResult invalidQueryResult = createErrorResult(queryRequest, null);
            invalidRequestResults.add(invalidQueryResult);
         }
      }

      // Removal runs after the scan so the map is not changed while its key set is being iterated.
      for (QueryResult qr : invalidRequestResults)
      {
         queryServicesByRequest.remove(qr.request);
      }
      return invalidRequestResults;
   }

   private Map<QueryRequest, Set<QueryService>> getQueryServicesByRequest(QueryRequest[] queryRequests)
   {
      assert (queryRequests != null);

      Map<QueryRequest, Set<QueryService>> queryServicesByRequest = new HashMap<QueryRequest, Set<QueryService>>();

      for (QueryRequest queryRequest : queryRequests)
      {
         // getQueryServicesForQuery throws IllegalArgumentException for a null entry, so one null
         // request aborts the whole call.
         queryServicesByRequest.put(queryRequest, getQueryServicesForQuery(queryRequest));
      }
      return queryServicesByRequest;
   }

   /**
    * A request counts as multi-service when it has several services, or a single service that
    * itself reports isMultiVc; a null or empty set never counts.
    */
   private static boolean isMultiVc(Set<QueryService> set)
   {
      if (set == null || set.isEmpty())
      {
         return false;
      }

      if (set.size() > 1)
      {
         return true;
      }

      return set.iterator().next().isMultiVc();
   }

   /**
    * Groups results by their request, keeping only requests in the given set, and within a request
    * drops any result whose included-service set equals one already kept; for example, two replies
    * that both list the same pair of services keep only the first, and a warning is logged.
    */
   private static Map<QueryRequest, List<QueryResult>> getResultsByRequests(List<QueryResult> queryResults,
         Set<QueryRequest> requests)
   {
      Map<QueryRequest, List<QueryResult>> resultsByRequests = new HashMap<QueryRequest, List<QueryResult>>();
      Map<QueryRequest, Set<Set<String>>> includedServicesToIndentify = new HashMap<QueryRequest, Set<Set<String>>>();
      for (QueryResult queryResult : queryResults)
      {
         if (!requests.contains(queryResult.request))
         {
            continue;
         }

         List<QueryResult> results = resultsByRequests.get(queryResult.request);
         Set<Set<String>> includedServices;

         if (results == null)
         {
            results = new ArrayList<QueryResult>();
            resultsByRequests.put(queryResult.request, results);
            includedServices = new HashSet<Set<String>>();
            includedServicesToIndentify.put(queryResult.request, includedServices);
         }
         else
         {
            includedServices = includedServicesToIndentify.get(queryResult.request);
         }

         Set<String> queryServicesIdentities = queryResult.resultSet.getIncludedServices();
         if (includedServices.contains(queryServicesIdentities))
         {
            _logger.warn("Getting duplicated results back. " +
                  "_queryServiceIndex failed to recognize that VCs are in linked-mode: " + queryServicesIdentities);
            continue;
         }
         results.add(queryResult);
         includedServices.add(queryServicesIdentities);
      }

      return resultsByRequests;
   }

   /**
    * Get the query request to fetch just one line of result.
    */
   private static QueryRequest getSingleItemRequest(QueryRequest queryRequest)
   {
      assert (queryRequest != null);
      assert (queryRequest.getResponseSpec() != null);

      // The shallow copy lets maxResultsCount 1 and offset 1 be set here without touching the
      // original's page; offset 1 is the first item, since hasOffset treats only values above 1 as
      // a later page.
      ResponseSpec singleItemResponseSpec =
            ObjectUtil.shallowCopy(queryRequest.getResponseSpec(), ResponseSpec.class);
      singleItemResponseSpec.maxResultsCount = 1;
      singleItemResponseSpec.offset = 1;

      return new QueryRequest(queryRequest.getQueryName(), queryRequest.getQuerySpec(), singleItemResponseSpec,
            queryRequest.getDsQuerySpec());
   }

   private static QueryResult[] orderResult(
         List<QueryResult> queryResults,
         QueryRequest[] queryRequests)
   {
      // Each slot is looked up by the caller's request, so a request with no matching result
      // leaves null in its slot, and duplicate requests get the same result.
      QueryResult[] result = new QueryResult[queryRequests.length];

      Map<QueryRequest, QueryResult> queryRequestToQueryResult = toRequestResultMap(queryResults);
      for (int i = 0, index = 0; i < queryRequests.length; i++)
      {
         result[index++] = queryRequestToQueryResult.get(queryRequests[i]);
      }

      return result;
   }

   private static Map<QueryRequest, QueryResult> toRequestResultMap(
         List<QueryResult> queryResults)
   {
      Map<QueryRequest, QueryResult> map = new HashMap<QueryRequest, QueryResult>(queryResults.size());
      for (QueryResult queryResult : queryResults)
      {
         // A later result for the same request would overwrite an earlier one; after
         // mergeResultsByQueryRequest there is only one per request.
         map.put(queryResult.request, queryResult);
      }
      return map;
   }

   /**
    * Runs synchronously on whatever thread calls it; QueryServiceException and
    * InterruptedException pass straight to the caller.
    */
   private QueryResult executeSingleQuery(QueryRequest queryRequest) throws QueryServiceException,
         InterruptedException
   {
      ResultSet resultSet =
            _searchService.search(queryRequest.getQueryService(), queryRequest.getQuerySpec(),
                  queryRequest.getResponseSpec());
      return new QueryResult(resultSet, queryRequest);
   }

   private Set<QueryService> getQueryServicesForQuery(QueryRequest queryRequest)
   {
      if (queryRequest == null)
      {
         throw new IllegalArgumentException("Query requests cannot be null or empty.");
      }
      if (_queryServiceIndex == null)
      {
         throw new IllegalArgumentException(" _queryServiceIndex needs to be set.");
      }

      // Using the QuerySpec, find the set of QueryServices we can send the query request to.
      Object[] objects = Utils.getEnumeratedObjects(queryRequest.getQuerySpec());
      // Example: objects on servers A and B give {A, B}; if the index knows services for both,
      // their union is used, otherwise the defaults are.
      Set<String> guids = getUniqueServerGuids(objects);
      Set<QueryService> qssForGuids = getQueryServicesForServerIds(guids);
      if (!qssForGuids.isEmpty())
      {
         return qssForGuids;
      }

      // Fall back to defaults
      Set<QueryService> qss = new HashSet<QueryService>();
      // Defaults are copied into a new set, so later changes to the returned set leave the index's
      // own collection alone.
      qss.addAll(_queryServiceIndex.getDefaultQueryServices());
      return qss;
   }

   private static Set<String> getUniqueServerGuids(Object[] objects)
   {
      assert objects != null;
      Set<String> serverGuids = new HashSet<String>();
      for (Object object : objects)
      {
         if (object == null)
         {
            _logger.warn("null object ref should not happen here.");
            continue;
         }
         String serverGuid = QueryUtil.getReferenceServerGuid(object);

         // Vmodl2 references are skipped silently; any other reference without a guid is logged
         // and also left out, so it does not affect which services are chosen.
         if (serverGuid == null)
         {
            // Vmodl2 types don't have server guids
            if (ModelUtils.isVmodl2Name(QueryUtil.getReferenceType(object)))
            {
               continue;
            }
            _logger.warn("object with no server guid: " + object);
         }
         else
         {
            serverGuids.add(serverGuid);
         }
      }
      return serverGuids;
   }

   private Set<QueryService> getQueryServicesForServerIds(Collection<String> serverGuids)
   {
      assert serverGuids != null;
      Set<QueryService> qss = new HashSet<QueryService>();
      for (String guid : serverGuids)
      {
         List<QueryService> qssForServerGuid = _queryServiceIndex.getQueryServices(guid);
         // All or nothing: a single guid with no service empties the whole answer, so the caller
         // falls back to the defaults instead of using a partial set; an empty guid collection
         // also yields an empty set.
         if (qssForServerGuid.isEmpty())
         {
            return Collections.emptySet();
         }
         qss.addAll(qssForServerGuid);
      }
      return qss;
   }

   private static List<QueryResult> mergeResultsByQueryRequest(List<QueryResult> queryResults)
   {
      if (queryResults == null)
      {
         throw new IllegalArgumentException("queryResults");
      }

      // Merge the results
      Map<QueryRequest, List<QueryResult>> queryResultsMapByQueryRequest = getResultsByRequest(queryResults);
      List<QueryResult> result = new ArrayList<QueryResult>();
      for (QueryRequest queryRequest : queryResultsMapByQueryRequest.keySet())
      {
         List<QueryResult> queryResultList = queryResultsMapByQueryRequest.get(queryRequest);
         // A single result is passed through unchanged; two or more are wrapped in a
         // MergedResultSet under the request they share.
         if (queryResultList.size() == 1)
         {
            result.add(queryResultList.get(0));
         }
         else
         {
            MergedResultSet mergedResultSet = new MergedResultSet(queryResultList);
            QueryResult mergedQueryResult = new QueryResult(mergedResultSet, queryRequest);
            result.add(mergedQueryResult);
         }
      }
      return result;
   }

   /**
    * Unlike getResultsByRequests, keeps every result, with no filter and no duplicate check.
    */
   private static Map<QueryRequest, List<QueryResult>> getResultsByRequest(List<QueryResult> queryResults)
   {
      assert queryResults != null;
      Map<QueryRequest, List<QueryResult>> queryResultsMapByQueryRequest =
            new HashMap<QueryRequest, List<QueryResult>>();
      for (QueryResult queryResult : queryResults)
      {
         List<QueryResult> queryResultList = queryResultsMapByQueryRequest.get(queryResult.request);
         if (queryResultList == null)
         {
            queryResultList = new ArrayList<QueryResult>();
            queryResultsMapByQueryRequest.put(queryResult.request, queryResultList);
         }
         queryResultList.add(queryResult);
      }
      return queryResultsMapByQueryRequest;
   }

   private static boolean hasOffset(QueryRequest request)
   {
      assert request != null;

      ResponseSpec spec = request.getResponseSpec();
      if (spec == null)
      {
         return false;
      }

      // Offset counts from 1, so only values above 1 ask for a later page; a null spec or an
      // offset of 0 or 1 means no offset.
      return spec.offset > 1;
   }

   private static void adjustMultiServiceResponseSpec(QueryRequest request)
   {
      assert (request != null);

      ResponseSpec spec = request.getResponseSpec();
      if (spec == null)
      {
         return;
      }

      if (spec.offset == 1)
      {
         // No adjustment to the page of results is necessary.
         return;
      }

      // Our offset value is specified for the merged results.  The adapter will only return the information for the requested VC.
      // Therefore we should have the range large enough to always include the requested item.
      if (spec.maxResultsCount > 0)
      {
         // Example: offset 21 with maxResultsCount 10 becomes maxResultsCount 30 at offset 1, so
         // each service returns its first 30 items, enough to cover merged items 21 to 30; a count
         // of 0 or less is left unchanged.
         spec.maxResultsCount = spec.maxResultsCount + spec.offset - 1;
      }

      // Our offset value is already reflected in the page that we will get back from this VC.
      spec.offset = 1;
   }

   /**
    * Internal class that is used to execute the query requests.
    */
   private class QueryRequestExecutor
   {
      /**
       * Returns exactly one result per request, real or error, in the order they are handled
       * rather than request order, with rejected requests landing first; an empty batch returns an
       * immutable empty list.
       */
      public List<QueryResult> execute(List<QueryRequest> requests)
      {
         if (requests == null)
         {
            throw new IllegalArgumentException("requests");
         }

         if (requests.isEmpty())
         {
            return Collections.emptyList();
         }

         @SuppressWarnings("unchecked")
         Future<QueryResult>[] results = new Future[requests.size()];
         List<QueryResult> queryResults = new ArrayList<QueryResult>(requests.size());

         // The first request is wrapped in a lazy Future that does nothing until get() is called,
         // so it runs on this thread only in the wait loop below, after the other requests are
         // already on the pool.
         results[0] = getFuture(requests.get(0));
         if (requests.size() > 1)
         {
            // If we are submitting several requests, submit as many tasks to the thread pool,
            // and execute the 1st request inline.

            for (int i = 1; i < requests.size(); i++)
            {
               try
               {
                  // The session's thread context is captured now, on the calling thread, for the
                  // pool thread to use.
                  results[i] = _serenityThreadPool.submit(getTask(requests.get(i), SessionUtil.getHttpRequest()));
               }
               catch (RejectedExecutionException e)
               {
                  // The thread pool refused the task. This call will be executed on the current thread.
                  _logger.warn("Query execution on thread pool rejected. Executing on the current thread. ", e);
                  // The rejected request runs right away on this thread and its result is added at
                  // once; results[i] stays null so the wait loop skips it.
                  waitForQueryResult(getFuture(requests.get(i)), requests.get(i), queryResults);
               }
            }
         }
         // Profiling runs once, after every task of the batch has been submitted.
         if(_threadPoolProfiler!=null){
            _threadPoolProfiler.profileThreadPoolIfBusy();
         }

         // Waits in index order; request 0 actually runs here, inline, while the pool tasks
         // proceed.
         for (int i = 0; i < requests.size(); i++)
         {
            if (results[i] != null)
            {
               waitForQueryResult(results[i], requests.get(i), queryResults);
            }
         }
         return queryResults;
      }

      /**
       * Adds exactly one entry to the collection: the result, or an error result for any
       * exception.
       */
      private void waitForQueryResult(
            Future<QueryResult> future,
            QueryRequest request,
            List<QueryResult> queryResultCollection)
      {
         try
         {
            queryResultCollection.add(future.get());
         }
         catch (ExecutionException e)
         {
            Throwable cause = e.getCause();

            // Connection and authentication failures become errors with a localized message naming
            // the service URL, and the cast assumes both are QueryServiceException subtypes; any
            // other cause keeps the ExecutionException itself as the error.
            if (cause instanceof HostConnectException || cause instanceof AuthenticationException)
            {
               boolean isAuthExc = (cause instanceof AuthenticationException);

               QueryServiceException qsExc = (QueryServiceException) cause;
               String errorMessage = isAuthExc ? AUTHENTICATION_ERROR_KEY : CONNECTION_ERROR_KEY;
               errorMessage = getQsErrorMessage(errorMessage, qsExc.getServiceUrl());

               Exception resultExc;
               if (isAuthExc)
               {
                  resultExc = new QueryServiceAuthenticationError(errorMessage, cause);
               }
               else
               {
                  resultExc = new QueryServiceConnectionError(errorMessage, qsExc);
               }

               handleError(request, resultExc, queryResultCollection);
            }
            else
            {
               handleError(request, e, queryResultCollection);
            }
         }
         catch (Exception e)
         {
            // Covers InterruptedException and runtime failures, including those thrown by the
            // inline Future, which runs its query inside get().
            handleError(request, e, queryResultCollection);
         }
      }

      private void handleError(QueryRequest request, Exception e, List<QueryResult> queryResultCollection)
      {
         // Only the class name and message are logged at error level; the full stack trace goes to
         // debug.
         _logger.error("Error executing query {}: {}: {}", new Object[] { request.getQueryName(),
            e.getClass().getName(), e.getMessage() });
         _logger.debug("", e);
         queryResultCollection.add(createErrorResult(request, e));
      }

      private String getQsErrorMessage(String key, String serviceUrl)
      {
         String format = Utils.getLocalizedString(key);
         return String.format(format, serviceUrl);
      }

      /**
       * The returned Future runs the query synchronously inside each call to get() and wraps
       * QueryServiceException in ExecutionException like a pool future, so waitForQueryResult
       * handles both alike; its status and cancel methods do nothing and the timed get returns
       * null.
       */
      private Future<QueryResult> getFuture(final QueryRequest request)
      {
         return new Future<QueryResult>() {
            public boolean isDone()
            {
               return false;
            }

            public boolean isCancelled()
            {
               return false;
            }

            public QueryResult get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
                  TimeoutException
            {
               return null;
            }

            public QueryResult get() throws InterruptedException, ExecutionException
            {
               QueryRequest requestDeepCopy = request.getDeepCopy();

               try
               {
                  QueryResult qr = executeSingleQuery(requestDeepCopy);
                  // The result is tagged with the uncopied request the batch was built from, so
                  // grouping by request finds it.
                  return new QueryResult(qr.resultSet, request);
               }
               catch (QueryServiceException e)
               {
                  throw new ExecutionException(e);
               }
            }

            public boolean cancel(boolean mayInterruptIfRunning)
            {
               return false;
            }
         };
      }

      /**
       * The copy and the thread context are taken on the submitting thread, before the task is
       * queued.
       */
      private Callable<QueryResult> getTask(final QueryRequest request, HttpServletRequest httpRequest)
      {
         final QueryRequest requestDeepCopy = request.getDeepCopy();
         final SessionUtil.ThreadContext threadContext = SessionUtil.getThreadContext();
         return new Callable<QueryResult>() {
            public QueryResult call() throws Exception
            {
               try
               {
                  // The pool thread takes on the caller's session context while the search runs,
                  // and the finally clause clears it so the pooled thread does not carry it into
                  // another task.
                  SessionUtil.setThreadContext(threadContext);
                  QueryResult qr = executeSingleQuery(requestDeepCopy);
                  return new QueryResult(qr.resultSet, request);
               }
               finally
               {
                  SessionUtil.setThreadContext(null);
               }
            }
         };
      }
   }
}
