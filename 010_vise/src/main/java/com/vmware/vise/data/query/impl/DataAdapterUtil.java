/*
 * Runs data adapters as executor tasks and turns every adapter answer, failure or timeout into one
 * result set per query spec. createAdapterTask wraps getResultFromAdapter in a Callable, and
 * executeAdapterTasks runs those tasks through the profiled executor, pairing the i-th task
 * outcome with the i-th query batch, so both lists must be built in the same order.
 * getResultFromAdapter times the call and records execution details, while getDataFromAdapter
 * calls the adapter and converts its ResultSet array into a map keyed by QuerySpec identity.
 * Exceptions and replies of the wrong size become per-query error results, so one failing adapter
 * does not fail the whole batch.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataServiceException;
import com.vmware.vise.data.query.DynamicProviderAdapter;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.internal.profiling.ViseDsLogConfigurator;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.profiling.ExecutionProfiler;
import com.vmware.vise.util.session.SessionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data adapter util class used for {@link DataProviderAdapter} and
 * {@link DynamicProviderAdapter}.
 */
final class DataAdapterUtil {
   private static final Logger _logger = LoggerFactory.getLogger(DataAdapterUtil.class);

   /**
    * Creates a task that queries the given adapter with the query batch.
    */
   static Callable<DataAdaptersExecutionResult> createAdapterTask(final DataAdapterInfo daInfo,
         final QuerySpec[] queryBatch, final String adapterType) {
      ValidationUtil.paramsNotNull(daInfo, queryBatch, adapterType);
      Callable<DataAdaptersExecutionResult> callable =
            new Callable<DataAdaptersExecutionResult>() {
               @Override
               public DataAdaptersExecutionResult call() throws Exception {
                  // The callable keeps references to daInfo and the queryBatch array; callers hand
                  // the same array to a DataAdapterQueryBatch so that a failed task can still name
                  // every query it was meant to answer.
                  return getResultFromAdapter(daInfo, queryBatch);
               }

               @Override
               public String toString() {
                  // The task label joins the caller's adapter type and the adapter class name, for
                  // example "Adapter" followed by a space and the class name.
                  return adapterType + " " + daInfo.adapter.getClass().getName();
               }
            };
      return callable;
   }

   static List<DataAdaptersExecutionResult> executeAdapterTasks(ProfiledTaskExecutor taskExecutor,
         List<DataAdapterQueryBatch> queryBatches, List<Callable<DataAdaptersExecutionResult>> tasks) throws InterruptedException {
      assert taskExecutor != null;
      assert queryBatches != null && tasks != null;
      assert queryBatches.size() == tasks.size();

      // One TaskResult comes back per task, and the loop below indexes futures and queryBatches
      // with the same i, so results are assumed to be in task order; the size assertion above
      // checks only the counts.
      List<ExecutorUtil.TaskResult<DataAdaptersExecutionResult>>
         futures = taskExecutor.executeTasks(tasks);
      List<DataAdaptersExecutionResult> results =
            new ArrayList<DataAdaptersExecutionResult>(futures.size());
      for (int i = 0; i < futures.size(); i++) {
         ExecutorUtil.TaskResult<DataAdaptersExecutionResult> result = futures.get(i);
         Exception e = result.getException();
         DataAdaptersExecutionResult execResult;
         // A failed task still yields an error result for each query in its batch, so no query is
         // left without an entry; its execution details are null, which invokeDataAdapters skips.
         if (e != null) {
            // Provide an error result to the caller.
            DataAdapterQueryBatch adapterQueryBatch = queryBatches.get(i);
            String adapterName = adapterQueryBatch.daInfo.adapter.getClass().getName();
            e = processDataAdapterTaskException(e, adapterName, taskExecutor.getTaskTimeoutInSecs());
            Map<QuerySpec, ResultSetInfo> errorResult =
                  constructErrorResultForAdapter(adapterName, adapterQueryBatch.queryBatch, e);
            execResult = new DataAdaptersExecutionResult(errorResult, null);
         } else {
            execResult = result.getResult();
         }
         results.add(execResult);
      }
      return results;
   }

   private static Exception processDataAdapterTaskException(Exception excp, String adapterName,
         long adapterTaskTimeout) {
      // Only timeouts are rewrapped, into a DataServiceException whose localized message names the
      // adapter and the timeout in seconds; any other exception is returned unchanged.
      if (excp instanceof TimeoutException) {
         String errorMsg =
               String.format(Utils.getLocalizedString("error.dataAdapterTimeout"), adapterName,
                     adapterTaskTimeout);
         return new DataServiceException(errorMsg, excp);
      }
      return excp;
   }

   private static DataAdaptersExecutionResult getResultFromAdapter(DataAdapterInfo daInfo,
         QuerySpec[] queryBatch) {
      assert daInfo != null;
      assert queryBatch != null;

      Map<QuerySpec, ResultSetInfo> results = null;
      // The log context is opened before the adapter runs and closed in the finally block, so it
      // is released even if the call throws.
      ViseDsLogConfigurator.ViseDsLogContext dALogContext =
            ViseDsLogConfigurator.onDataAdapterStart(daInfo.adapter);
      try {
         // The measured time covers both the adapter call and the conversion of its reply, since
         // both happen inside getDataFromAdapter.
         long adapterExecTimeStart = System.currentTimeMillis();
         results = getDataFromAdapter(daInfo, queryBatch);
         long adapterExecTimeTaken = System.currentTimeMillis() - adapterExecTimeStart;

         // Details are recorded on every normal return, including when getDataFromAdapter returns
         // null because the adapter answered none of the queries.
         DataAdapterExecutionDetails daExecutionDetails =
               new DataAdapterExecutionDetails(daInfo, dALogContext.getInvocationId(),
                     adapterExecTimeTaken, queryBatch);
         // A plain adapter always contributes exactly one details entry.
         List<DataAdapterExecutionDetails> daExecutionDetailsList =
               Arrays.asList(daExecutionDetails);
         return new DataAdaptersExecutionResult(results, daExecutionDetailsList);
      } finally {
         dALogContext.close();
      }
   }

   /**
    * Gets the data from adapter if the daInfo provided is a DataAdapterInfo.
    *
    * @param daInfo
    * @param queries
    * @return
    */
   private static Map<QuerySpec, ResultSetInfo> getDataFromAdapter(
         DataAdapterInfo daInfo, QuerySpec[] queries) {
      assert daInfo != null && daInfo.adapter != null;
      assert !ArrayUtil.isNullOrEmpty(queries);

      Map<QuerySpec, ResultSetInfo> results = new IdentityHashMap<QuerySpec, ResultSetInfo>();
      DataProviderAdapter adapter = daInfo.adapter;
      // Compute the adapter name only once.
      String adapterName = daInfo.toString();

      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = queries;
      Response response = null;
      ExecutionProfiler profiler = SessionUtil.getExecutionProfiler();
      try {
         // The profiler key is "dataService." plus the adapter name. The inner finally stops the
         // timer before the outer catch turns a thrown exception into error results.
         Object token = profiler.startTimer("dataService." + daInfo.toString());
         try {
            response = adapter.getData(requestSpec);
         } finally {
            profiler.stopTimer(token);
         }
      } catch (Exception e) {
         // Any Exception from getData becomes an error result for every query in the batch, rather
         // than propagating out of the task.
         return constructErrorResultForAdapter(adapterName, queries, e);
      } catch (AssertionError e) {
         return constructErrorResultForAdapter(adapterName, queries,
               new IllegalStateException(String.format(
                     "Data adapter %s failed with internal assertion error with message `%s'.",
                     adapterName, e.getMessage()), e));

      }

      ResultSet[] resultSets = null;

      // A null response leaves resultSets null, so createResults returns an empty map and the
      // batch is treated as unanswered below.
      if (response != null) {
         resultSets = response.resultSet;
         ResultUtil.setQueryNamesIntoResults(queries, resultSets);
      }

      // Dynamic adapters must fill response.resultSet with a DynamicProviderResultSet array, or
      // this cast fails.
      if (adapter instanceof DynamicProviderAdapter) {
         results = createResults(queries, (DynamicProviderResultSet[]) resultSets);
      } else {
         results = createResults(daInfo, queries, resultSets);
      }

      // An empty map becomes null, meaning this adapter cannot answer the batch;
      // invokeDataAdapters skips null result maps. A size mismatch, for example 3 queries but 2
      // result sets, gives all 3 queries an invalidAdapterResult error.
      if (results.size() == 0) {
         logInabilityToExecuteQueries(adapterName, queries);
         results = null;
      } else if (results.size() != queries.length) {
         String errMsg =
               "Invalid ResultSet[] size received from adapter " + adapterName
                     + " getData(): " + results.size()
                     + ". It should match QuerySpec[] size: " + queries.length;
         _logger.error(errMsg);
         results = constructErrorResultForAdapter(adapterName, queries, null);
      }

      return results;
   }

   private static void logInabilityToExecuteQueries(final String adapterName,
         final QuerySpec[] querySpecs) {
      // DataService was unable to execute queries
      String lineSeparator = System.getProperty("line.separator");
      StringBuilder buf = new StringBuilder();
      buf.append("Adapter ").append(adapterName)
            .append(" cannot return result for: ").append(lineSeparator);
      for (QuerySpec querySpec : querySpecs) {
         buf.append(Utils.renderQuerySpec(querySpec))
            .append(lineSeparator);
      }
      // The list of unanswered queries is logged only at debug level.
      _logger.debug(buf.toString());
   }

   private static Map<QuerySpec, ResultSetInfo> createResults(final DataAdapterInfo daInfo,
         final QuerySpec[] queries, final ResultSet[] resultSets) {
      // Null result sets yield an empty map, which getDataFromAdapter reads as no answer at all.
      if (resultSets == null) {
         return new IdentityHashMap<QuerySpec, ResultSetInfo>(0);
      }
      Map<QuerySpec, ResultSetInfo> results =
            new IdentityHashMap<QuerySpec, ResultSetInfo>(resultSets.length);
      for (int i = 0; i < resultSets.length; i++) {
         ResultSet rSet = resultSets[i];
         QuerySpec qSpec = queries[i];
         ResultSpec resultSpec = qSpec.resultSpec;
         if (resultSpec == null) {
            resultSpec = new ResultSpec();
         }
         // A result counts as sorted only when the order has at least one ordering property.
         boolean sorted =
               resultSpec.order != null
                     && !ArrayUtil.isNullOrEmpty(resultSpec.order.orderingProperties);

         // Paged needs an offset above 0 and no more items than maxResultCount. Example: offset 10
         // and maxResultCount 5 with 5 items returned gives true; with 7 items it gives false and
         // the warning below is logged; an offset of 0 or null never gives paged.
         boolean paged =
               (rSet != null) && (rSet.items != null) && (resultSpec.offset != null)
                     && (resultSpec.offset > 0) && (resultSpec.maxResultCount != null)
                     && (resultSpec.maxResultCount >= rSet.items.length);

         // A negative maxResultCount such as -1 skips this warning, because the check requires at
         // least 0.
         if ((rSet != null) && (rSet.items != null) && (resultSpec.maxResultCount != null)
               && (resultSpec.maxResultCount >= 0) && (resultSpec.maxResultCount < rSet.items.length)) {
            _logger.warn(String.format("Too many items were returned for query %s by adapter %s: " +
                                       "got %d items and resultSpec.maxResultCount was %s.\n" +
                                       "Paging will be applied by the DataService but you should fix your " +
                                       "DataAdapterProvider to handle resultSpec correctly!",
                                       qSpec.name, daInfo.adapter.getClass().getName(), rSet.items.length,
                                       resultSpec.maxResultCount));
         }

         ResultSetInfo rsetInfo = null;
         // A null entry gives an empty result named after the query, not an error, so the query is
         // simply unanswered by this adapter.
         if (rSet == null) {
            // Indicate that this adapter does not yet know how to answer a
            // specific query.
            rsetInfo = ResultSetInfo.newEmptyResultSetInfo(qSpec.name);
         } else {
            rsetInfo = ResultSetInfo.getResultSetInfo(rSet, sorted, paged);
         }

         results.put(qSpec, rsetInfo);
      }
      return results;
   }

   private static Map<QuerySpec, ResultSetInfo> createResults(QuerySpec[] queries,
         DynamicProviderResultSet[] resultSets) {

      if (resultSets == null) {
         return new IdentityHashMap<QuerySpec, ResultSetInfo>(0);
      }
      Map<QuerySpec, ResultSetInfo> results =
            new IdentityHashMap<QuerySpec, ResultSetInfo>(resultSets.length);
      for (int i = 0; i < resultSets.length; i++) {
         DynamicProviderResultSet dynResSet = resultSets[i];
         QuerySpec qSpec = queries[i];
         ResultSetInfo rsetInfo = getResultSetInfo(qSpec.name, dynResSet);
         results.put(qSpec, rsetInfo);
      }
      return results;
   }

   /**
    * Dynamic result sets carry their own sorted and paged flags, so nothing is derived from the
    * ResultSpec here.
    */
   private static ResultSetInfo getResultSetInfo(String queryName, DynamicProviderResultSet dynResSet) {
      ResultSetInfo rsetInfo = null;
      if (dynResSet == null) {
         // Indicate that this adapter does not yet know how to answer a
         // specific query.
         rsetInfo = ResultSetInfo.newEmptyResultSetInfo(queryName);
      } else {
         rsetInfo =
               ResultSetInfo.getResultSetInfo(dynResSet, dynResSet.sorted, dynResSet.paged);
      }
      return rsetInfo;
   }

   /**
    * This method constructs a result set which represents exceptional case. It
    * gives a user notification of an incorrect/incomplete request processing.
    *
    * @param adapterName
    * @param querySpecs
    * @param e
    *
    * @return the populated result item array.
    */
   private static Map<QuerySpec, ResultSetInfo> constructErrorResultForAdapter(
         String adapterName, QuerySpec[] querySpecs, Exception e) {
      Map<QuerySpec, ResultSetInfo> queryResults =
            new IdentityHashMap<QuerySpec, ResultSetInfo>();
      // Each query gets its own error entry, and all entries share the same exception.
      for (QuerySpec qs : querySpecs) {
         queryResults.put(qs, constructErrorResultForAdapter(adapterName, qs, e));
      }
      return queryResults;
   }

   private static ResultSetInfo constructErrorResultForAdapter(String adapterName,
         QuerySpec querySpec, Exception e) {
      // A null exception comes from the size-mismatch path; each call then builds its own
      // localized invalidAdapterResult exception naming the adapter.
      if (e == null) {
         e =
               new DataServiceException(String.format(Utils
                     .getLocalizedString("error.invalidAdapterResult"), adapterName));
      }
      ResultSetInfo errorResult = ResultSetInfo.createErrorResult(e);
      // Setting queryName lets the error result be matched to its query by name, as normal result
      // sets are.
      errorResult.getResultSet().queryName = querySpec.name;
      return errorResult;
   }

   /**
    * Pairs an adapter with the exact array of specs sent to it; executeAdapterTasks reads it to
    * build error results when a task fails.
    */
   static class DataAdapterQueryBatch {
      DataAdapterInfo daInfo;
      QuerySpec[] queryBatch;

      DataAdapterQueryBatch(DataAdapterInfo daInfo, QuerySpec[] queryBatch) {
         assert daInfo != null;
         // A batch must hold at least one query spec.
         assert !ArrayUtils.isEmpty(queryBatch);

         this.daInfo = daInfo;
         this.queryBatch = queryBatch;
      }
   }
}
