package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Helper class for retrieving data from {@link DataProviderAdapter data
 * adapters}.
 * 
 */
final class DataAdapterRetriever {
   private final DataServiceExtensionRegistryInternal _dataAdapterRegistryInternal;
   private final ProfiledTaskExecutor _taskExecutor;
   /**
    * Maps every spec sent to an adapter to the request its results are reported under. Added
    * requests map to themselves; widened multi-adapter copies map to their original. Identity keys
    * keep a copy and its source apart even if they compare equal.
    */
   private final Map<QuerySpec, QuerySpec> _internalQueryTransformationMap =
         new IdentityHashMap<QuerySpec, QuerySpec>();
   private final Map<DataAdapterInfo, List<QuerySpec>> _queriesByAdapter =
         new IdentityHashMap<DataAdapterInfo, List<QuerySpec>>();
   /**
    * Single item probe to the request it tests. Only filled for requests with offset > 0 and more
    * than one adapter.
    */
   private final Map<QuerySpec, QuerySpec> _queryBySingleItemQuery =
         new IdentityHashMap<QuerySpec, QuerySpec>();
   private final Map<QuerySpec, List<ResultSetInfo>> _combinedResultsByQuery =
         new IdentityHashMap<QuerySpec, List<ResultSetInfo>>();
   private final List<DataAdapterExecutionDetails> _executionDetails =
         new ArrayList<DataAdapterExecutionDetails>();

   DataAdapterRetriever(
         DataServiceExtensionRegistryInternal dataAdapterRegistryInternal,
         ProfiledTaskExecutor taskExecutor) {
      ValidationUtil.paramsNotNull(dataAdapterRegistryInternal, taskExecutor);
      _dataAdapterRegistryInternal = dataAdapterRegistryInternal;
      _taskExecutor = taskExecutor;
   }

   /**
    * Runs in two rounds. The first runs every added query plus any single item probes. The second
    * reruns, from offset 0, each query whose probe found items in more than one adapter. Results
    * gather in _combinedResultsByQuery, which may already hold "no adapter" errors from
    * addQuerySpec. Nothing here is cleared, so a second call appends to the same state.
    */
   AdapterInvocationResults getResultsFromDataAdapters()
         throws InterruptedException {
      // Invoke all adapters and get their results.
      AdapterInvocationResults invResults = invokeDataAdapters(_queriesByAdapter);
      // Add the execution details from the current round of data adapter
      // invocations.
      _executionDetails.addAll(invResults.executionDetails);

      // From the query specs that were executed, if in multiple data adapters,
      // extract out the single item queries specs (only available for multi-adapter
      // scenarios) that were executed. Remaining, extract the query specs that resulted
      // in multiple data adapter invocations.
      Map<QuerySpec, List<ResultSetInfo>> adapterResultsByQuery = invResults.adapterResultsByQuery;
      // Order matters. Probes must leave the map before the copy loop below, or the client gets
      // extra result sets. Multi-adapter requests must also leave it, so their per-adapter paged
      // first-round results are not merged into the answer.
      Map<QuerySpec, List<ResultSetInfo>> singleItemResults =
            extractSingleItemResults(adapterResultsByQuery);
      Set<QuerySpec> multiAdapterQueries =
            extractMultiAdapterQueries(singleItemResults, adapterResultsByQuery);

      // Put internal result sets into final results map.
      for (QuerySpec externalQuerySpec : adapterResultsByQuery.keySet()) {
         // For first-round specs this is the spec itself, because addQuerySpec maps each request
         // to itself.
         QuerySpec internalQuerySpec = _internalQueryTransformationMap.get(externalQuerySpec);
         List<ResultSetInfo> results = adapterResultsByQuery.get(externalQuerySpec);
         List<ResultSetInfo> allResultsFromAdaptersForQuery = _combinedResultsByQuery.get(internalQuerySpec);
         if (allResultsFromAdaptersForQuery == null) {
            allResultsFromAdaptersForQuery = new ArrayList<ResultSetInfo>();
            _combinedResultsByQuery.put(internalQuerySpec, allResultsFromAdaptersForQuery);
         }
         allResultsFromAdaptersForQuery.addAll(results);
      }

      // Get remaining data needed to construct valid multi-adapter page of results
      AdapterInvocationResults multiAdapterRes = invokeDataAdapters(getMultiAdapterQueriesByAdapter(multiAdapterQueries));
      Map<QuerySpec, List<ResultSetInfo>> multiAdapterResults = multiAdapterRes.adapterResultsByQuery;
      // Second-round sets cover each adapter's items from offset 0, not one page. Marking them
      // unpaged leaves it to later processing to cut the requested page out of the combined items.
      markResultsAsUnpaged(multiAdapterResults);

      // Put internal multi-adapter result sets into final results map.
      for (QuerySpec externalQuerySpec : multiAdapterResults.keySet()) {
         QuerySpec internalQuerySpec = _internalQueryTransformationMap.get(externalQuerySpec);
         List<ResultSetInfo> results = multiAdapterResults.get(externalQuerySpec);
         List<ResultSetInfo> allResultsFromAdaptersForQuery = _combinedResultsByQuery.get(internalQuerySpec);
         if (allResultsFromAdaptersForQuery == null) {
            allResultsFromAdaptersForQuery = new ArrayList<ResultSetInfo>();
            _combinedResultsByQuery.put(internalQuerySpec, allResultsFromAdaptersForQuery);
         }
         allResultsFromAdaptersForQuery.addAll(results);
      }

      // Add the execution details for the invocations made to obtain multi-adapter
      // results.
      _executionDetails.addAll(multiAdapterRes.executionDetails);

      // Hands out the live internal map and list, not copies.
      AdapterInvocationResults finalResults = new AdapterInvocationResults();
      finalResults.adapterResultsByQuery = _combinedResultsByQuery;
      finalResults.executionDetails = _executionDetails;
      return finalResults;
   }

   /**
    * Adds the specified queries to be evaluated. Note that a data adapter
    * provider may be invoked multiple times in the course of evaluating a
    * client request; once for the original request, and, if the data adapter is
    * in a multiple data adapter scenario, up to once more.
    * 
    * @param querySpecs
    */
   void addQuerySpecs(Set<QuerySpec> querySpecs) {
      ValidationUtil.paramsNotNull(querySpecs);
      for (QuerySpec querySpec : querySpecs) {
         addQuerySpec(querySpec);
      }
   }

   private void addQuerySpec(final QuerySpec querySpec) {
      // Added requests are their own result key; extractMultiAdapterQueries later adds entries for
      // widened copies.
      _internalQueryTransformationMap.put(querySpec, querySpec);

      // Get the adapters that need to be used to get data.
      Collection<DataAdapterInfo> dataAdapterInfos =
            _dataAdapterRegistryInternal.getDataAdapters(querySpec);
      // A request with no registered adapter gets an error result at once and is never sent to any
      // adapter.
      if (dataAdapterInfos.isEmpty()) {
         // No data adapter matching the requested query is registered.
         ResultSetInfo errorResultSetInfo =
               ResultSetInfo.createErrorResult(new Exception(String.format(
                     Utils.getLocalizedString("error.noAdapterFoundForQuery"),
                     querySpec.name)));
         addResult(_combinedResultsByQuery, querySpec, errorResultSetInfo);
      } else {
         addQueriesToAdapters(querySpec, dataAdapterInfos);
      }
   }

   /*
    * Add the querySpec to be executed on the proper data adapters. If the
    * querySpec contains an offset > 0 and there was more than one data adapter
    * in the list, we will append a single item query spec to the querySpec list
    * to determine if multiple data adapters actually satisfied the criteria.
    */
   private void addQueriesToAdapters(QuerySpec querySpec,
         Collection<DataAdapterInfo> dataAdapterInfos) {
      assert querySpec != null;
      assert dataAdapterInfos != null;

      QuerySpec singleItemQuery = null;

      // Make copy of request with max result count of 1 and offset 0 to test for multiple
      // data adapter case where if more than one data adapter returns items the client
      // has asked for a non-zero offset.
      Integer offset = querySpec.resultSpec.offset;
      // A probe is only needed when an offset skips items and more than one adapter answers. With
      // offset null or 0, no items are skipped.
      if (dataAdapterInfos.size() > 1 && offset != null && offset > 0) {
         singleItemQuery = getSingleItemQuery(querySpec);
         // Map the single item spec to the original request. We will use this information
         // to determine if we need to process the original request for multi-adapter scenario.
         // After executing the single item query, before extracting multi-adapter queries,
         // we must remove the single item query from the output result map so we don't return
         // an extra result set to the client.
         _queryBySingleItemQuery.put(singleItemQuery, querySpec);
      }

      for (DataAdapterInfo dataAdapterInfo : dataAdapterInfos) {
         List<QuerySpec> queriesForAdapter = _queriesByAdapter.get(dataAdapterInfo);
         if (queriesForAdapter == null) {
            queriesForAdapter = new ArrayList<QuerySpec>();
            _queriesByAdapter.put(dataAdapterInfo, queriesForAdapter);
         }
         queriesForAdapter.add(querySpec);
         // This will be null unless the query has an offset > 0 and is handled
         // by multiple data adapters.
         if (singleItemQuery != null) {
            // The same probe object goes into every adapter's batch. Its merged result list then
            // holds one entry per answering adapter.
            queriesForAdapter.add(singleItemQuery);
         }
      }
   }

   private static QuerySpec getSingleItemQuery(QuerySpec querySpec) {
      assert querySpec != null;
      assert querySpec.resultSpec != null;

      // resultSpec is swapped for its own shallow copy before being changed, so the original
      // request keeps its offset and max count.
      QuerySpec singleItemSpec = new QuerySpec(querySpec);
      ResultSpec rSpec = ObjectUtil.shallowCopy(querySpec.resultSpec,
            ResultSpec.class);
      singleItemSpec.resultSpec = rSpec;

      // One item from the start is enough to tell whether an adapter has any match at all.
      rSpec.maxResultCount = 1;
      rSpec.offset = 0;
      return singleItemSpec;
   }

   /*
    * For each single item query result set we need to check if a multi-adapter
    * scenario applies. The single item query has a 0 value for offset and a 1
    * for max resultCount.
    *
    * If multiple data adapters had one or more items, then it was a
    * multi-adapter scenario.
    */
   private Map<QuerySpec,List<ResultSetInfo>> extractSingleItemResults(
         Map<QuerySpec, List<ResultSetInfo>> adapterResultsByQuery) {
      // Every probe key is removed from the adapter results, whether or not it found items. The
      // returned map keys on the same probe objects as _queryBySingleItemQuery.
      assert adapterResultsByQuery != null;

      // If there were no single item results, we know this was a single data
      // adapter result. We return an empty map.
      Map<QuerySpec,List<ResultSetInfo>> singleItemResults =
            new IdentityHashMap<QuerySpec, List<ResultSetInfo>>();

      // For every original querySpec that had an offset > 0 and multiple data
      // adapters were queried upon, we had a single item query to test this
      // condition. Extract these results and remove the single item query so
      // that the client does not get these results directly.
      for (QuerySpec singleItemSpec : _queryBySingleItemQuery.keySet()) {
         // Remove the single item query spec, move it into the single item map.
         singleItemResults.put(singleItemSpec, adapterResultsByQuery.remove(singleItemSpec));
      }

      return singleItemResults;
   }

   /**
    * Returns widened copies of requests whose probe shows items from more than one adapter. Each
    * copy is mapped back to its original request so its results are reported there. Requests whose
    * probe shows at most one adapter keep their first-round results.
    */
   private Set<QuerySpec> extractMultiAdapterQueries(
         Map<QuerySpec, List<ResultSetInfo>> singleItemResultsByQuery,
         Map<QuerySpec, List<ResultSetInfo>> adapterResultsByQuery) {
      assert singleItemResultsByQuery != null;
      assert adapterResultsByQuery != null;

      Set<QuerySpec> multiAdapterQuerySpecs = new HashSet<QuerySpec>();
      for (QuerySpec singleItemQuerySpec : singleItemResultsByQuery.keySet()) {
         List<ResultSetInfo> singletemResults = singleItemResultsByQuery.get(singleItemQuerySpec);
         if (hasMultiAdapterResults(singletemResults)) {
            // The single item results were fulfilled by more than one data
            // adapter.
            // Get the real query spec assuming that the map has mapped them
            // together.
            QuerySpec realQuerySpec = _queryBySingleItemQuery.get(singleItemQuerySpec);
            // Indicate that we are handling the multiple data adapter case.
            // This removes the query from internal processing in getResultsFromDataAdapters().
            adapterResultsByQuery.remove(realQuerySpec);
            // Because probes only exist for offset > 0, this returns the same spec only when
            // maxResultCount is 0.
            QuerySpec multiAdapterQuerySpec = getMultiAdapterQuerySpec(realQuerySpec);
            QuerySpec origRequestSpec = _internalQueryTransformationMap.get(realQuerySpec);
            // Map the multi-adapter query back to the original request so its
            // results are returned for that request.
            _internalQueryTransformationMap.put(multiAdapterQuerySpec, origRequestSpec);
            multiAdapterQuerySpecs.add(multiAdapterQuerySpec);
         }
      }

      return multiAdapterQuerySpecs;
   }

   private Map<DataAdapterInfo, List<QuerySpec>> getMultiAdapterQueriesByAdapter(
         Set<QuerySpec> multiAdapterQueries) {
      Map<DataAdapterInfo, List<QuerySpec>> multiAdapterQueriesByAdapter =
            new IdentityHashMap<DataAdapterInfo, List<QuerySpec>>();
      // Only adapters from the first round are considered. A widened query goes only to adapters
      // that were sent its original request.
      for (DataAdapterInfo daInfo : _queriesByAdapter.keySet()) {
         List<QuerySpec> adapterMultiAdapterQueries =
               getMultiAdapterQuerySpecs(daInfo, multiAdapterQueries);
         if (!adapterMultiAdapterQueries.isEmpty()) {
            multiAdapterQueriesByAdapter.put(daInfo, adapterMultiAdapterQueries);
         }
      }
      return multiAdapterQueriesByAdapter;
   }

   private List<QuerySpec> getMultiAdapterQuerySpecs(DataAdapterInfo daInfo,
         Set<QuerySpec> multiAdapterQuerySpecs) {
      assert daInfo != null;
      assert multiAdapterQuerySpecs != null;
      // Get the set of query specs for the current DataAdapter.
      Set<QuerySpec> querySpecsByAdapter = new HashSet<QuerySpec>(_queriesByAdapter.get(daInfo));
      List<QuerySpec> multiAdapterSpecs = new ArrayList<QuerySpec>();
      for (QuerySpec multiAdapterQuerySpec : multiAdapterQuerySpecs) {
         QuerySpec rootSpec = _internalQueryTransformationMap.get(multiAdapterQuerySpec);
         if (querySpecsByAdapter.contains(rootSpec)) {
            multiAdapterSpecs.add(multiAdapterQuerySpec);
         }
      }
      return multiAdapterSpecs;
   }

   private AdapterInvocationResults invokeDataAdapters(
         Map<DataAdapterInfo, List<QuerySpec>> adapterInfos) throws InterruptedException {
      assert adapterInfos != null;
      // get data from all adapters
      List<DataAdaptersExecutionResult> adaptersExecResults = runDataTasks(adapterInfos);
      HashMap<QuerySpec, List<ResultSetInfo>> mergedResultsPerQuery =
            new HashMap<QuerySpec, List<ResultSetInfo>>();
      List<DataAdapterExecutionDetails> totalExecDetails =
            new ArrayList<DataAdapterExecutionDetails>(adaptersExecResults.size());
      for (DataAdaptersExecutionResult adaptersExecResult : adaptersExecResults) {
         Map<QuerySpec, ResultSetInfo> results = adaptersExecResult.getResultsPerQuery();
         // Null when an adapter had nothing to return for its batch; such an adapter contributes
         // no entries.
         if (results != null) {
            // Results are merged per query into lists, one entry per adapter that answered.
            addResults(mergedResultsPerQuery, results);
         }
         List<DataAdapterExecutionDetails> daExecDetails =
               adaptersExecResult.getAdaptersExecutionDetails();
         if ((daExecDetails != null) && (daExecDetails.size() > 0)) {
            totalExecDetails.addAll(daExecDetails);
         }
      }
      AdapterInvocationResults invocationResults = new AdapterInvocationResults();
      invocationResults.adapterResultsByQuery = mergedResultsPerQuery;
      invocationResults.executionDetails = totalExecDetails;
      return invocationResults;
   }

   private List<DataAdaptersExecutionResult> runDataTasks(
         Map<DataAdapterInfo, List<QuerySpec>> adapterInfos) throws InterruptedException {
      assert adapterInfos != null;

      int nrDataAdapterInfos = adapterInfos.size();
      if (nrDataAdapterInfos > 0) {
         List<Callable<DataAdaptersExecutionResult>> tasks =
               new ArrayList<Callable<DataAdaptersExecutionResult>>(nrDataAdapterInfos);
         List<DataAdapterUtil.DataAdapterQueryBatch> daQueryBatches =
               new ArrayList<DataAdapterUtil.DataAdapterQueryBatch>(nrDataAdapterInfos);
         for (DataAdapterInfo daInfo : adapterInfos.keySet()) {
            List<QuerySpec> queryBatch = adapterInfos.get(daInfo);
            QuerySpec[] querySpecArr =
                  queryBatch.toArray(new QuerySpec[queryBatch.size()]);
            daQueryBatches.add(new DataAdapterUtil.DataAdapterQueryBatch(daInfo, querySpecArr));
            tasks.add(DataAdapterUtil.createAdapterTask(daInfo, querySpecArr, "Adapter"));
         }
         return DataAdapterUtil.executeAdapterTasks(_taskExecutor, daQueryBatches, tasks);
      }
      return Collections.emptyList();
   }

   private static QuerySpec getMultiAdapterQuerySpec(QuerySpec querySpec) {
      assert querySpec != null;
      assert querySpec.resultSpec != null;

      ResultSpec resultSpec = querySpec.resultSpec;
      // With maxResultCount 0 nothing is requested, and with offset null or 0 nothing is skipped.
      // In both cases the spec is returned unchanged.
      if ((resultSpec.maxResultCount == null || resultSpec.maxResultCount != 0) && resultSpec.offset != null && resultSpec.offset != 0) {

         // Create a query spec copy.
         QuerySpec multiAdapterSpec = new QuerySpec(querySpec);

         // Copy the result spec, but allow the max count to be that which the
         // data service expects to be able to determine the actual shared
         // collection for all of the data.
         ResultSpec multiAdapterResultSpec = ObjectUtil.shallowCopy(resultSpec,
               ResultSpec.class);

         // Sanity check if we know an absolute number of items we need to
         // request. This number must be augmented with the default page size
         // desired. If no max result count was specified, the data adapter will be
         // able to answer the question of whether there is another additional
         // result.
         //
         // One value that is immediately obvious is the fact that the
         // '-1' value will throw the computation off since we cannot
         // query for '-2' items.
         if (resultSpec.maxResultCount != null && resultSpec.maxResultCount > 0) {
            // Each adapter must supply everything up to the end of the requested page. Example:
            // offset 20, max 10 asks each adapter for 30 items from offset 0. A null or negative
            // max is left unchanged.
            multiAdapterResultSpec.maxResultCount = resultSpec.maxResultCount + resultSpec.offset;
         }
         multiAdapterResultSpec.offset = 0;
         multiAdapterSpec.resultSpec = multiAdapterResultSpec;

         // Return the modified querySpec.
         return multiAdapterSpec;
      }
      return querySpec;
   }

   private static void markResultsAsUnpaged(
         Map<QuerySpec, List<ResultSetInfo>> multiAdapterResults) {
      assert multiAdapterResults != null;

      // Lists are refilled in place so the list objects already held in the map stay valid. The
      // sorted flag carries over; only paged is cleared.
      for (QuerySpec querySpec : multiAdapterResults.keySet()) {
         List<ResultSetInfo> origResultSets = multiAdapterResults.get(querySpec);
         List<ResultSetInfo> origResultSetsCopy = new ArrayList<ResultSetInfo>();
         // Iterate over the results of the invocation and mark the result sets
         // as unpaged.
         for (ResultSetInfo origResultSet : origResultSets) {
            origResultSetsCopy.add(ResultSetInfo.getResultSetInfo(origResultSet.getResultSet(),
                        origResultSet.isSorted(), false));
         }
         // Replace the original result sets.
         origResultSets.clear();
         origResultSets.addAll(origResultSetsCopy);
      }
   }

   /**
    * True only when at least two result sets have one or more items. Null entries and empty sets
    * are not counted.
    */
   private static boolean hasMultiAdapterResults(List<ResultSetInfo> resultSetInfoList) {
      if (resultSetInfoList == null) {
         return false;
      }
      int adaptersWithItems = 0;
      for (ResultSetInfo resultSetInfo : resultSetInfoList) {
         // Handle the (null) values for a querySpec which did not have a data
         // adapter to handle the query if one such exists needs to be resolved
         // in the semantics of the multi 'data adapter' processing. For now, we
         // should protect from reducing that value to a primitive.
         if (resultSetInfo != null && resultSetInfo.getItemCount() > 0) {
            adaptersWithItems++;
         }
      }
      return adaptersWithItems > 1;
   }

   private static void addResults(Map<QuerySpec, List<ResultSetInfo>> querySpecResultsList,
         Map<QuerySpec, ResultSetInfo> querySpecResults) {
      assert querySpecResultsList != null;
      assert querySpecResults != null;

      for (QuerySpec querySpec : querySpecResults.keySet()) {
         ResultSetInfo queryResults = querySpecResults.get(querySpec);
         addResult(querySpecResultsList, querySpec, queryResults);
      }
   }

   /**
    * Appends, creating the list on first use. A null result is appended as is.
    */
   private static void addResult(Map<QuerySpec, List<ResultSetInfo>> querySpecResultsList,
         QuerySpec querySpec, ResultSetInfo queryResults) {
      assert querySpecResultsList != null;
      List<ResultSetInfo> existingResults = querySpecResultsList.get(querySpec);
      if (existingResults == null) {
         existingResults = new ArrayList<ResultSetInfo>();
         querySpecResultsList.put(querySpec, existingResults);
      }
      existingResults.add(queryResults);
   }

   /**
    * Wrapper for passing around execution details of the data adapter(s)
    * invocation.
    */
   static class AdapterInvocationResults {
      /**
       * The query key maps to one result set per adapter that answered it.
       */
      Map<QuerySpec, List<ResultSetInfo>> adapterResultsByQuery;
      List<DataAdapterExecutionDetails> executionDetails;
   }
}
