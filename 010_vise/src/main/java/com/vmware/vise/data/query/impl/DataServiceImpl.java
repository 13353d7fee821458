package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceException;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.DerivedPropertyDataInternal;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.profiling.ProfilingUtil;
import com.vmware.vise.data.query.internal.profiling.ViseDsLogConfigurator;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.metadata.ObjectModelProviderRegistryInternal;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.profiling.ExecutionProfiler;
import com.vmware.vise.util.profiling.ExecutionProfilerImpl;
import com.vmware.vise.util.session.SessionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This class is the main 'execute' point for data service.</p>
 *
 * <p>Here's a list of the supported profiling cases:</p>
 * <ul>
 * <li>Logging of 'slow' query executions.</li>
 * <li>Logging of too large query execution options maxResultCount property value.</li>
 * <li>Support for profiling the data service on demand using the RequestSpec enableProfiling property. The profiling
 * results will be added to the Response object and therefore will be visible on the client.</li>
 * </ul>
 */
public class DataServiceImpl implements DataService {

   /**
    * Application logger
    */
   private static final Logger _logger = LoggerFactory.getLogger(DataServiceImpl.class);

   /**
    * Data manager
    */
   private final DataManager _dataManager;

   /**
    * Prefix of the profiling timer labels.
    */
   private static final String DATA_SERVICE_PREFIX = "dataService.";

   /**
    * Each label names one timed stage of getResults, for example "dataService.totalTime".
    */
   private static final String DATA_SERVICE_TOTAL_TIME_LABEL = DATA_SERVICE_PREFIX
         + "totalTime";
   private static final String QUERY_BATCH_REDUCTION_TIME_LABEL = DATA_SERVICE_PREFIX
         + "queryBatchReduction";
   private static final String QUERY_ENRICHMENT_TIME_LABEL = DATA_SERVICE_PREFIX
         + "queryEnrichment";
   private static final String DATA_ADAPTER_TIME_LABEL = DATA_SERVICE_PREFIX
         + "dataAdapters";
   private static final String PROPERTY_PROVIDER_ADAPTER_TIME_LABEL = DATA_SERVICE_PREFIX
         + "propertyProviderAdapters";
   private static final String DERIVED_PROPERTY_PROVIDER_ADAPTER_TIME_LABEL = DATA_SERVICE_PREFIX
         + "derivedPropertyProviderAdapters";
   private static final String REMAP_ENRICHED_QUERY_TIME_LABEL = DATA_SERVICE_PREFIX
         + "remapEnrichedQuery";
   private static final String FORMATTING_TIME_LABEL = DATA_SERVICE_PREFIX
         + "formatting";
   private static final String RESULT_ORDERING_TIME_LABEL = DATA_SERVICE_PREFIX
         + "resultOrdering";

   /**
    * Name of the request attribute that holds the per-request AtomicInteger used by
    * getDataServiceCallId.
    */
   private static final String DATA_SERVICE_CALL_COUNTER = "dataServiceCallCounter";

   /**
    * Performs result formatting
    */
   private final FormattingResultTransformer _formattingResultTransformer;

   /**
    * Reducer classes applied to the query batch before execution and, in reverse order, to the results.
    */
   private final List<Class<? extends BatchedQueryReducer>> _reducerClasses;

   /**
    * Profiling flag - if true then create profiler instances anyway (no NoOp instances).
    */
   private final boolean _enableProfiling;

   /**
    * Time out value for querying data
    */
   private final Long _dataRetrievalTimeoutInMillis;

   /**
    * Only the extension registry, metadata registry and object reference service are null-checked.
    * inputReducerClassNames must be non-null, and reducer names that fail to load are logged and
    * dropped.
    */
   public DataServiceImpl(final DataServiceExtensionRegistryInternal extensionRegistry,
                          final MetadataServiceRegistryInternal metadataRegistry,
                          final ObjectModelProviderRegistryInternal modelProviderRegistry,
                          final ObjectReferenceService objectReferenceService,
                          final QuerySpecBuilder querySpecBuilder,
                          final SubTypeResolver subTypeResolver,
                          final List<String> inputReducerClassNames,
                          final boolean enableProfiling,
                          final long dataRetrievalTimeoutInMillis) {
      ValidationUtil.paramsNotNull(extensionRegistry,
         metadataRegistry,
         objectReferenceService);

      // The registry is handed to QueryUtil before the data manager is built.
      QueryUtil.setDataServiceExtensionRegistry(extensionRegistry);

      _formattingResultTransformer = new FormattingResultTransformer(metadataRegistry, objectReferenceService);

      _dataRetrievalTimeoutInMillis = dataRetrievalTimeoutInMillis;

      _dataManager = new DataManager(extensionRegistry,
         metadataRegistry,
         modelProviderRegistry,
         objectReferenceService,
         querySpecBuilder,
         subTypeResolver,
         _dataRetrievalTimeoutInMillis);

      // Process the input list of reducer classes.
      _reducerClasses = getReducerClasses(inputReducerClassNames);

      _enableProfiling = enableProfiling;
   }

   /**
    * Constructor using the default reducers, no forced profiling and the default data retrieval timeout.
    */
   public DataServiceImpl(final DataServiceExtensionRegistryInternal extensionRegistry,
                          final MetadataServiceRegistryInternal metadataRegistry,
                          final ObjectModelProviderRegistryInternal modelProviderRegistry,
                          final ObjectReferenceService objectReferenceService,
                          final QuerySpecBuilder querySpecBuilder,
                          final SubTypeResolver subTypeResolver) {
      // Defaults: QueryBatchReducer as the only reducer, profiling not forced, and a 120000 ms (2
      // minute) data retrieval timeout.
      this(extensionRegistry,
         metadataRegistry,
         modelProviderRegistry,
         objectReferenceService,
         querySpecBuilder,
         subTypeResolver,
         getDefaultReducerClassNames(),
         false,
         120000L);
   }

   /**
    * {@inheritDoc }
    */
   @Override
   public Response getData(final RequestSpec request) {
      //Validation of the inputs
      RequestSpecValidator.validateRequest(request);

      /*
       * Update nameless query specs with system generated names.
       */
      Utils.generateNamesForNamelessQueries(request.querySpec);

      //Request normalization in order to ensure a valid filter and meta are used
      RequestSpecNormalizer.normalizeResultSpec(request);

      // The log context is opened per batch and closed in finally, even when getResponse throws.
      final ViseDsLogConfigurator.ViseDsLogContext logContext = ViseDsLogConfigurator.onBatchStart();
      try {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Start execution of query batch.");
         }
         return getResponse(request);
      } finally {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Finish execution of query batch.");
         }
         logContext.close();
      }
   }

   private Response getResponse(RequestSpec request) {
      final Response response = new Response();

      // enableProfiling is a Boolean that may be null. Only an explicit true turns profiling on
      // for the session, and nothing here turns it off.
      if (request.enableProfiling != null && request.enableProfiling) {
         SessionUtil.enableProfiling();
      }

      // Change the current thread level profiler so that callers of this method will
      // see their own profiling activities and the dataService profiling activities joined.
      // This is done by creating a separate profiler here and at the end merging its result with
      // the caller's profiler and returning it to the caller.
      ExecutionProfiler currentLevelProfiler = SessionUtil.getExecutionProfiler();
      // This is read after the request flag is applied, so a request asking for profiling gets it
      // in this same call.
      boolean enableProfiling = SessionUtil.isProfilingEnabled();
      ExecutionProfiler localProfiler = getExecutionProfiler(enableProfiling);
      // The local profiler replaces the caller's for the duration of the batch. The finally block
      // merges its timings back and restores the caller's profiler, even on failure.
      SessionUtil.setExecutionProfiler(localProfiler);
      Object totalProfilingKey = localProfiler.startTimer(
            DATA_SERVICE_TOTAL_TIME_LABEL);
      try {
         response.resultSet = getResults(request.querySpec, localProfiler);
      } finally {
         localProfiler.stopTimer(totalProfilingKey);
         currentLevelProfiler.mergeProfilingResults(localProfiler);
         if (localProfiler.isEnabled()) {
            _logger.info("{}", localProfiler);
         }
         SessionUtil.setExecutionProfiler(currentLevelProfiler);
      }

      // A null result is replaced by QueryUtil.EMPTYSET, so callers never receive a null
      // resultSet.
      if (response.resultSet != null) {
         //Assign execution time by description
         if (enableProfiling) {
            response.executionTimeByDescription = localProfiler.getExecutionTimes();
         }

         logQueryInCaseOfError(request.querySpec, response.resultSet);

         //Return the un-modified response
         return response;
      }

      final Response emptyResponse = new Response();
      emptyResponse.resultSet = QueryUtil.EMPTYSET;

      //Assign execution time by description
      if (enableProfiling) {
         emptyResponse.executionTimeByDescription = localProfiler.getExecutionTimes();
      }

      return emptyResponse;
   }

   private void logQueryInCaseOfError(final QuerySpec[] querySpecs,
                                      final ResultSet[] resultSets) {
      // Results line up with query specs by index. Only results carrying an error are logged,
      // together with the rendered spec.
      assert querySpecs.length == resultSets.length;
      for (int resultIndex = 0; resultIndex < resultSets.length; resultIndex++) {
         final ResultSet resultSet = resultSets[resultIndex];
         if (resultSet.error != null) {
            final String querySpecStr = Utils.renderQuerySpec(querySpecs[resultIndex]);
            final String message = String.format("Error occurred while executing query: %1$s", querySpecStr);
            final Exception error = resultSet.error;
            _logger.error(message, error);
         }
      }
   }

   /*
    * Get an array of ResultSet objects for each passed query.
    */
   private ResultSet[] getResults(final QuerySpec[] querySpecs, ExecutionProfiler dataServiceLocalProfiler) {
      // A null or empty batch returns at once, without running any timed stage.
      if (querySpecs == null || querySpecs.length == 0) {
         return QueryUtil.EMPTYSET;
      }
      ProfilingUtil.logQSpecsIfMaxResultCountIsWrong(querySpecs);
      if (_logger.isTraceEnabled()) {
         _logger.trace("QuerySpecs to execute:\n" + Utils.renderQuerySpecs(querySpecs));
      }

      ResultSet[] resultSets = null;
      Object timer = null;
      try {
         final long start = System.currentTimeMillis();

         // Apply the configured reducer classes to the original input querySpecs, get a reduced querySpecs set.
         timer = dataServiceLocalProfiler.startTimer(QUERY_BATCH_REDUCTION_TIME_LABEL);
         // Reducers are fresh instances per call. The same instances later map results back in
         // getResultsByOriginalQuery, so they can hold per-batch state.
         List<BatchedQueryReducer> reducers = getReducers();
         QuerySpec[] reducedQuerySpecs = querySpecs;
         for (BatchedQueryReducer reducer : reducers) {
            // Reducers are chained: each one receives the previous reducer's output.
            reducedQuerySpecs = reducer.reduceBatch(reducedQuerySpecs);
         }
         if (_logger.isTraceEnabled()) {
            StringBuilder msg = new StringBuilder();
            msg.append("original specs: " + querySpecs + "\n");
            msg.append("reduced specs " + reducedQuerySpecs + "\n");
            _logger.trace(msg.toString());
         }
         dataServiceLocalProfiler.stopTimer(timer);

         // Add additional queries to retrieve dependent values for the derived properties.
         timer = dataServiceLocalProfiler.startTimer(QUERY_ENRICHMENT_TIME_LABEL);
         final Map<QuerySpec, Pair<QuerySpec, DerivedPropertyDataInternal>> enrichedQueries = _dataManager
               .enrichQueriesForDerivedProperties(reducedQuerySpecs);
         // Only the enriched specs go to the adapters. The map values are kept for remapping
         // derived properties later.
         final Set<QuerySpec> enrichedQuerySpecSet = enrichedQueries.keySet();
         dataServiceLocalProfiler.stopTimer(timer);

         /**
         * Pass the query specs to each matching data supplier adapter if any.
         */
         timer = dataServiceLocalProfiler.startTimer(DATA_ADAPTER_TIME_LABEL);
         final DataAdaptersExecutionResult dataAdaptersExecutionResult =
               _dataManager.getResultsFromDataAdapters(
                     enrichedQuerySpecSet.toArray(new QuerySpec[enrichedQuerySpecSet.size()]),
                     dataServiceLocalProfiler);
         dataServiceLocalProfiler.stopTimer(timer);

         /**
         * Pass the query specs to each matching property provider.
         */
         timer = dataServiceLocalProfiler.startTimer(PROPERTY_PROVIDER_ADAPTER_TIME_LABEL);
         List<PropertyProvidersExecutionResult> resultsFillerList =
               _dataManager.getResultsFromPropertyProviders(dataAdaptersExecutionResult, dataServiceLocalProfiler);
         dataServiceLocalProfiler.stopTimer(timer);

         /**
         * Group enriched queries into original ones and separate each template to provide back to
         * derived property provider.
         */
         timer = dataServiceLocalProfiler.startTimer(REMAP_ENRICHED_QUERY_TIME_LABEL);
         final DataAdaptersExecutionResult deriveProperyPreparationResult = _dataManager
               .remapAndCollectResultsForEnrichedQueries(dataAdaptersExecutionResult, enrichedQueries);
         final Map<QuerySpec, ResultSetInfo> remappedResultsPerQueryFromAdapters =
               deriveProperyPreparationResult.getResultsPerQuery();
         dataServiceLocalProfiler.stopTimer(timer);

         /**
         * Pass the query specs to each matching derived property provider.
         */
         timer = dataServiceLocalProfiler.startTimer(DERIVED_PROPERTY_PROVIDER_ADAPTER_TIME_LABEL);
         final List<PropertyProvidersExecutionResult> resultsFromAdapters = _dataManager.getResultsFromDerivedPropertyProviders(
               deriveProperyPreparationResult,
               dataServiceLocalProfiler,
               enrichedQueries);
         // resultsFillerList is only used by the slow-execution log below.
         resultsFillerList.addAll(resultsFromAdapters);
         dataServiceLocalProfiler.stopTimer(timer);

         /**
         * Format the results.
         */
         timer = dataServiceLocalProfiler.startTimer(FORMATTING_TIME_LABEL);
         // Formatting runs on the remapped results before the reducers' reverse pass, so it still
         // sees the reduced queries.
         _formattingResultTransformer.transform(remappedResultsPerQueryFromAdapters);
         dataServiceLocalProfiler.stopTimer(timer);

         timer = dataServiceLocalProfiler.startTimer(RESULT_ORDERING_TIME_LABEL);
         // BatchedQueryReducer instances were applied in forward order to the input query specs, so apply
         // reverse order to the results maps with the original and reduced querySpecs.
         Map<QuerySpec, ResultSetInfo> resultMap = remappedResultsPerQueryFromAdapters;
         // Reducers run in reverse of their reduction order. For example, if A then B reduced the
         // batch, results are mapped back by B, then A.
         for (int i = reducers.size() - 1; i >= 0; i--) {
            BatchedQueryReducer reducer = reducers.get(i);
            resultMap = reducer.getResultsByOriginalQuery(resultMap);
         }

         // Create and return all results in the proper order.
         resultSets = ResultsManager.orderResultsPerQueryOrder(querySpecs, resultMap);
         dataServiceLocalProfiler.stopTimer(timer);
         // Cleared after stopping so the finally block does not stop this timer again. On failure,
         // the finally block stops whichever stage was still running.
         timer = null;

         // The duration covers reduction through ordering, not validation or normalization.
         final long executionDuration = System.currentTimeMillis() - start;
         ProfilingUtil.logSlowExecutions(querySpecs,
               executionDuration,
               deriveProperyPreparationResult,
               resultsFillerList);
      } catch (final InterruptedException interruptExc) {
         // The interrupt flag is restored. Every query then gets the same error result instead of
         // the exception propagating.
         Thread.currentThread().interrupt();
         final String message = Utils.getLocalizedString("error.dataServiceInterrupted");
         final DataServiceException exception = new DataServiceException(message, interruptExc);
         resultSets = constructErrorResultFor(querySpecs, exception);
      } catch (final Exception exc) {
         // Any other failure is logged once. Every query gets an error result carrying it, and
         // nothing is rethrown.
         _logger.error("The data service execution failed", exc);
         final String message = Utils.getLocalizedString("error.dataServiceFailure");
         final DataServiceException exception = new DataServiceException(message, exc);
         resultSets = constructErrorResultFor(querySpecs, exception);
      } finally {
         dataServiceLocalProfiler.stopTimer(timer);
      }
      if (_logger.isTraceEnabled()) {
         _logger.trace("ResultSets returned:\n" + Utils.renderResultSets(resultSets));
      }
      return resultSets;
   }

   /*
    * The default list of reducer classes to apply prior to the query execution start.
    */
   private static List<String> getDefaultReducerClassNames() {
      // QueryBatchReducer is the only default reducer.
      final List<String> ret = new ArrayList<String>(2);
      ret.add(QueryBatchReducer.class.getName());
      return ret;
   }

   /*
    * Convert the input list of class names to a list of BatchedQueryReducer Class objects that
    * can be used to construct instances of those reducer classes.
    */
   private static List<Class<? extends BatchedQueryReducer>> getReducerClasses(List<String> inputReducerClassNames) {
      final List<Class<? extends BatchedQueryReducer>> ret =
            new ArrayList<Class<? extends BatchedQueryReducer>>(inputReducerClassNames.size());
      for (final String reducerClassName : inputReducerClassNames) {
         // A class name that cannot be loaded is logged and skipped; the other reducers still
         // apply.
         try {
            @SuppressWarnings("unchecked")
            Class<BatchedQueryReducer> reducerClass = (Class<BatchedQueryReducer>) Class.forName(reducerClassName);
            ret.add(reducerClass);
         } catch (Exception e) {
            _logger.error("Error loading BatchedQueryReducer with class name: " + reducerClassName);
         }
      }
      return ret;
   }

   /*
    * Build and return a list of reducer instances for each of the reducer classes that were configured.
    */
   private List<BatchedQueryReducer> getReducers() {
      List<BatchedQueryReducer> ret = new ArrayList<BatchedQueryReducer>(_reducerClasses.size());
      for (Class<? extends BatchedQueryReducer> reducerClass : _reducerClasses) {
         try {
            // A class without a public no-argument constructor, or one that is not a
            // BatchedQueryReducer, is logged and skipped for this call.
            ret.add((BatchedQueryReducer) reducerClass.newInstance());
         } catch (Exception e) {
            String msg = "Error loading QueryBatchReducer with class name: " + reducerClass.getName();
            msg += ". Class must exist and specify a zero-argument public constructor.";
            _logger.error(msg);
         }
      }
      return ret;
   }

   private ResultSet[] constructErrorResultFor(final QuerySpec[] querySpecs,
                                               final Exception exc) {
      assert (exc != null) : "The exception should not be null";

      // Each query spec gets one error result sharing the same exception. queryName is copied so
      // clients can match results to queries.
      final int resultsLength = querySpecs.length;
      final ResultSet[] resultSets = new ResultSet[resultsLength];

      for (int i = 0; i < resultsLength; i++) {
         final QuerySpec querySpec = querySpecs[i];
         final ResultSet resultSet = new ResultSet();
         resultSet.error = exc;
         resultSet.queryName = querySpec.name;
         resultSets[i] = resultSet;
      }
      return resultSets;
   }

   /*
    * Returns a real profiler when profiling is enabled globally or for the current session,
    * otherwise a pass-through profiler.
    */
   private ExecutionProfiler getExecutionProfiler(boolean enableProfiling) {

      // A real profiler is used when profiling is forced globally or enabled for the session.
      if (_enableProfiling || enableProfiling) {
         final int callId = getDataServiceCallId();
         // Example: the third profiled call within one HTTP request is named "dsCall3".
         return new ExecutionProfilerImpl("dsCall" + callId);
      }
      /*
       * Always have a profiler instance in order to perform profiling in the codebase regardless if profiling has been
       * enabled or not.
       */
      return ExecutionProfilerImpl.PASS_THROUGH_PROFILER;
   }

   void shutdown() {
      if (_dataManager != null) {
         _dataManager.shutdown();
      }
   }

   /**
    * This method returns an per request unique id for the current data service call. Note that it will
    * return 0 if the current thread is not bound to a request from a servlet container (like Tomcat)
    * i.e. it returns 0 for programmatic i.e. non browser thread.
    *
    * @return call identifier.
    */
   public static int getDataServiceCallId() {
      // The counter lives on the request, so ids are unique only within one HTTP request.
      final HttpServletRequest req = SessionUtil.getHttpRequest();

      /**
       * The thread isn't associated to an HTTP servlet request, so return 0.
       */
      if (req == null) {
         return 0;
      }
      AtomicInteger dsCallCounter =
            (AtomicInteger) req.getAttribute(DataServiceImpl.DATA_SERVICE_CALL_COUNTER);

      if (dsCallCounter != null) {
         // Fast path: once the counter exists, no locking is needed.
         return dsCallCounter.incrementAndGet();
      }

      /**
       * The current request doesn't have the counter attribute set.
       * <p>
       * Note: the attribute is checked again under the lock to avoid
       * the overhead of pessimistic locking on every call.
       */
      AtomicInteger tmpDsCallCounter = new AtomicInteger(0);
      synchronized (req) {
         dsCallCounter =
               (AtomicInteger) req.getAttribute(DataServiceImpl.DATA_SERVICE_CALL_COUNTER);
         if (dsCallCounter == null) {
            req.setAttribute(DataServiceImpl.DATA_SERVICE_CALL_COUNTER, tmpDsCallCounter);
         } else {
            /**
             * Another call has set the counter in the meantime.
             */
            tmpDsCallCounter = dsCallCounter;
         }
      }
      return tmpDsCallCounter.incrementAndGet();
   }
}
