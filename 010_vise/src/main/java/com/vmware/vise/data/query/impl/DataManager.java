/*
 * Runs a query through data adapters, then fills in the properties those adapters left empty. It
 * transforms the query specs, asks data adapters for objects and merges the results per query. It
 * then asks property providers for the missing properties and, when regular providers still leave
 * some unfilled, asks dynamic adapters for the rest. Results move between stages as maps keyed by
 * query spec. Any transformed or enriched spec is mapped back to the caller's spec, so the final
 * values sit under the spec the caller passed. The property-provider methods take the
 * DataAdaptersExecutionResult that the adapter stage returns and update its result map in place.
 * Provider and adapter calls share one ProfiledTaskExecutor, and each stage is timed through the
 * caller's ExecutionProfiler.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataServiceException;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyDataInternal;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.internal.profiling.ViseDsLogConfigurator;
import com.vmware.vise.data.query.transform.DataTransformer;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.data.query.transform.impl.DataTransformerImpl;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.metadata.ObjectModelProviderRegistryInternal;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.Predicate;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.collection.CollectionUtil;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.profiling.ExecutionProfiler;
import com.vmware.vise.util.session.SessionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fields are collaborators fixed at construction. The state for each query lives in the maps
 * that each call builds and passes between the stages.
 */
class DataManager {

    private static final Logger _logger = LoggerFactory.getLogger(DataManager.class);

    /**
     * Supplies regular and derived property providers and the dynamic adapters, and is handed to
     * the adapter retriever and the transformer.
     */
    private final DataServiceExtensionRegistryInternal _dataAdapterRegistry;

    /**
     * Used to build each ResultDirectory and to decide which remaining-property queries reach
     * dynamic adapters.
     */
    private final MetadataServiceRegistryInternal _metadataRegistry;

    /**
     * Merges result sets, both per query after the adapter stage and per spec after each provider
     * or dynamic-adapter call.
     */
    private final ResultsMerger _resultsMerger;

    /**
     * Runs twice per request: on the caller's specs before the adapters are called, and on the
     * result keys before the providers are called.
     */
    private final DataTransformer _dataTransformer;

    private final DerivedPropertyManager _derivedPropertyManager;

    /**
     * The same executor runs data adapter tasks, property provider tasks and dynamic adapter
     * tasks. Its timeout value also appears in provider-timeout errors.
     */
    private final ProfiledTaskExecutor _taskExecutor;

    /**
     * Zero-length seeds for Collection.toArray. Each call still gets a new array of the right size
     * when the collection is non-empty.
     */
    private static final Object[] EMPTY_OBJECTS = new Object[0];
    private static final String[] EMPTY_STRINGS = new String[0];
    private static final Constraint[] EMPTY_CONSTRAINTS = new Constraint[0];
    private static final PropertySpec[] EMPTY_PROP_SPECS = new PropertySpec[0];
    private static final ParameterSpec[] EMPTY_PARAMETER_SPECS = new ParameterSpec[0];
    private static final QuerySpec[] EMPTY_QUERY_SPECS = new QuerySpec[0];

    /**
     * Profiler timer labels. Each startTimer/stopTimer pair in this class uses exactly one of the
     * five composed labels.
     */
    private static final String DATA_MANAGER_PREFIX = "dataManager.";
    private static final String TRANSFORM_QUERY_SPECS_TIME_LABEL =
            DATA_MANAGER_PREFIX + "transformQuerySpecs";
    private static final String DATA_RETRIEVE_TIME_LABEL = DATA_MANAGER_PREFIX + "retrieveData";
    private static final String ORDERING_PROPERTY_TIME_LABEL =
            DATA_MANAGER_PREFIX + "orderingProperties";
    private static final String PAGE_SORT_TIME_LABEL = DATA_MANAGER_PREFIX + "pageSort";
    private static final String REMAINING_PROPERTY_TIME_LABEL =
            DATA_MANAGER_PREFIX + "remainingProperties";

    /**
     * Only the data adapter registry, the metadata registry and the query spec builder are
     * null-checked here; the other arguments are passed on to the collaborators as given.
     * taskTimeout becomes the executor's per-task limit.
     */
    DataManager(DataServiceExtensionRegistryInternal dataAdapterRegistry,
            MetadataServiceRegistryInternal metadataRegistry,
            ObjectModelProviderRegistryInternal objectModelProviderRegistry,
            ObjectReferenceService objectReferenceService, QuerySpecBuilder querySpecBuilder,
            SubTypeResolver subTypeResolver,
            long taskTimeout) {
        ValidationUtil.paramsNotNull(dataAdapterRegistry, metadataRegistry, querySpecBuilder);
        this._metadataRegistry = metadataRegistry;
        this._resultsMerger = new ResultsMerger(metadataRegistry, objectReferenceService);
        this._dataAdapterRegistry = dataAdapterRegistry;
        this._dataTransformer = new DataTransformerImpl(dataAdapterRegistry, metadataRegistry,
                objectModelProviderRegistry);
        this._derivedPropertyManager = new DerivedPropertyManager(dataAdapterRegistry,
                querySpecBuilder, objectReferenceService, subTypeResolver);
        this._taskExecutor = new ProfiledTaskExecutor(taskTimeout);
    }

    /**
     * Returns the merged adapter results keyed by the caller's specs. It also returns the
     * execution details for each adapter and, for each query, the objects that came from dynamic
     * providers.
     */
    DataAdaptersExecutionResult getResultsFromDataAdapters(QuerySpec[] querySpecs,
            ExecutionProfiler profiler)
                    throws InterruptedException {

        ValidationUtil.paramsNotNull(new Object[]{querySpecs});

        Map<QuerySpec, ResultSetInfo> results; //results to return

        //step 1 - transform query specs, which could possibly result in different query specs
        Object token = profiler.startTimer(TRANSFORM_QUERY_SPECS_TIME_LABEL);
        // Keys are the specs actually sent to the adapters and values are the caller's specs. For
        // example, input A transformed to A' gives {A' → A}, and an untouched input B gives {B →
        // B}.
        Map<QuerySpec, QuerySpec> transformerResults = transformQueries(querySpecs);
        profiler.stopTimer(token);

        //step 2 - ask all data adapters for results of the added query specs
        token = profiler.startTimer(DATA_RETRIEVE_TIME_LABEL);
        DataAdapterRetriever retriever = new DataAdapterRetriever(_dataAdapterRegistry,
                _taskExecutor);
        // When the transformer produced nothing, no specs are added to the retriever.
        if (transformerResults.size() > 0) {
            retriever.addQuerySpecs(transformerResults.keySet());
        }
        DataAdapterRetriever.AdapterInvocationResults retrievedResults =
                retriever.getResultsFromDataAdapters();//cannot be null

        // if a transform did happen, need to remap results for transformed queries
        // to input queries
        Map<QuerySpec, List<ResultSetInfo>> remappedRetrievedResults =
                remapResultsForTransformedByInputQuery(retrievedResults.adapterResultsByQuery,
                        transformerResults);
        // An empty remap means the adapters returned no results. In that case the retriever's own
        // map is kept instead of being replaced.
        if (remappedRetrievedResults != null && remappedRetrievedResults.size() > 0) {
            retrievedResults.adapterResultsByQuery = remappedRetrievedResults;
        }

        profiler.stopTimer(token);

        // Runs after the remap, so its keys are the caller's specs. Those are the keys that the
        // dynamic-adapter fallback later uses to drop objects already returned by dynamic
        // providers.
        Map<QuerySpec, Set<Object>> dynamicAdapterObjectsPerQuerySpec =
                markDynamicAdapterObjects(retrievedResults.adapterResultsByQuery);

        //step 3 - merge results according to internal merge rules;
        results = _resultsMerger.mergeResultsPerQuery(retrievedResults.adapterResultsByQuery);

        return new DataAdaptersExecutionResult(results, retrievedResults.executionDetails,
                dynamicAdapterObjectsPerQuerySpec);
    }

    /**
     * Takes results keyed by the specs sent to the adapters, plus the map from
     * enrichQueriesForDerivedProperties. The derived-property manager reads the source values
     * while those keys still line up. The results and the adapter details are then rekeyed to the
     * caller's specs. The map of dynamic objects is passed through unchanged.
     */
    DataAdaptersExecutionResult remapAndCollectResultsForEnrichedQueries(
            DataAdaptersExecutionResult retrievedResults,
            Map<QuerySpec, Pair<QuerySpec, DerivedPropertyDataInternal>> enrichedQueries) {

        // With no enrichment map nothing was rewritten, so the input is returned as the same
        // object.
        if (enrichedQueries == null || enrichedQueries.isEmpty()) {
            return retrievedResults;
        }

        Map<QuerySpec, QuerySpec> remapping = new HashMap<>();
        Map<QuerySpec, DerivedPropertyDataInternal> dataPerInput = new HashMap<>();
        for (final QuerySpec enrichedSpec : enrichedQueries.keySet()) {
            final Pair<QuerySpec, DerivedPropertyDataInternal> rewritesAndDerivedPropsData =
                    enrichedQueries.get(enrichedSpec);
            // Each spec sent to the adapters maps to the caller's spec. A spec without one maps to
            // itself, which keeps the lookups below uniform.
            if (rewritesAndDerivedPropsData != null &&
                    rewritesAndDerivedPropsData.first != null) {
                //query was rewritten to enriched version
                remapping.put(enrichedSpec, rewritesAndDerivedPropsData.first);
            } else {
                //query wasn't rewritten
                remapping.put(enrichedSpec, enrichedSpec);
            }

            // dataPerInput is keyed by the spec sent to the adapters whether or not the query was
            // rewritten.
            dataPerInput.put(enrichedSpec, rewritesAndDerivedPropsData.second);
        }
        // Runs before any rekeying, because both the result map and dataPerInput are still keyed
        // by the specs sent to the adapters.
        _derivedPropertyManager.collectDerivedPropertyData(retrievedResults.getResultsPerQuery(),
                dataPerInput);

        Map<QuerySpec, ResultSetInfo> enrichedResults =
                remapEnrichedQueryResults(retrievedResults.getResultsPerQuery(), remapping);

        // Each adapter detail lists the specs it was invoked with. Those lists go through the same
        // remapping so the reported specs match the caller's.
        List<DataAdapterExecutionDetails> enrichedDetails =
                remapEnrichedAdapterExecDetails(retrievedResults.getAdaptersExecutionDetails(),
                        remapping);

        return new DataAdaptersExecutionResult(enrichedResults, enrichedDetails,
                retrievedResults.getDynamicAdapterObjectsPerQuerySpec());
    }

    /**
     * Remaps the results from a query spec transformed by data transformer by the transformer.
     * @param adapterResults the result of invoking data adapters.
     * @param transformerResults mapping of the transformed query to the input query
     * @return Map<QuerySpec, List<ResultSetInfo>> the results for the input query spec
     */
    private Map<QuerySpec, List<ResultSetInfo>> remapResultsForTransformedByInputQuery(
            Map<QuerySpec, List<ResultSetInfo>> adapterResults,
            Map<QuerySpec, QuerySpec> transformerResults) {

        // Returns an empty identity-keyed map when the adapters returned nothing. When there is no
        // transform map, the adapter map is returned unchanged.
        if (adapterResults == null || adapterResults.size() == 0) {
            return new IdentityHashMap<>();
        }
        else if (transformerResults == null || transformerResults.size() == 0) {
            return adapterResults;
        }

        // IdentityHashMap compares keys by reference, so each distinct spec object gets its own
        // entry here.
        Map<QuerySpec, List<ResultSetInfo>> retVal = new IdentityHashMap<>();
        final Set<QuerySpec> remappedQuerySpecSet = adapterResults.keySet();
        for (final QuerySpec remappedQuerySpec : remappedQuerySpecSet) {

            // find the input QuerySpec for the transformed QuerySpec
            final QuerySpec originalQuerySpec = transformerResults.get(remappedQuerySpec);

            // Several transformed specs can map to one input spec, and their result lists are
            // concatenated. For example, A'→A and A''→A with one ResultSetInfo each leave A with a
            // list of two. A spec absent from the transform map keeps its own key and list.
            if (originalQuerySpec != null) {
                final List<ResultSetInfo> resInfoList =
                        adapterResults.get(remappedQuerySpec);

                //if null add a new entry, if not null append to exisitng list
                List<ResultSetInfo> retSetInfoList = retVal.get(originalQuerySpec);
                if (retSetInfoList == null) {
                    retSetInfoList = new ArrayList<ResultSetInfo>();
                    retVal.put(originalQuerySpec, retSetInfoList);
                }
                retSetInfoList.addAll(resInfoList);
            } else {
                retVal.put(remappedQuerySpec, adapterResults.get(remappedQuerySpec));
            }
        }

        return retVal;
    }

    /**
     * Returns a map from each spec to send to the caller's spec; an untransformed spec maps to
     * itself. Only specs present in the transformer's result map appear in the output.
     */
    private Map<QuerySpec, QuerySpec> transformQueries(QuerySpec[] querySpecs) {
        Map<QuerySpec, QuerySpec> mutatedQuerySpecs = new HashMap<>();

        //transform query specs, which could possibly result in different query specs
        List<QuerySpec> querySpecsAsList = new ArrayList<>(Arrays.asList(querySpecs));
        Map<QuerySpec, Transformer.Result<QuerySpec>> transformerResults =
                _dataTransformer.transformQueries(querySpecsAsList);

        for (QuerySpec spec : transformerResults.keySet()) {
            Transformer.Result<QuerySpec> res = transformerResults.get(spec);
            if (res.isTransformed()) {
                // The direction is reversed here: the transformed spec is the key, so adapter
                // results, which are keyed by what was sent, can be traced back to the input spec.
                mutatedQuerySpecs.put(res.getData(), spec);
            } else {
                mutatedQuerySpecs.put(spec, spec);
            }
        }

        return mutatedQuerySpecs;
    }

    /**
     * Keys are the specs to send to the adapters. Each pair holds the caller's spec when that spec
     * was rewritten (first) and the derived-property data (second).
     * remapAndCollectResultsForEnrichedQueries and getResultsFromDerivedPropertyProviders read the
     * pairs in that form.
     */
    Map<QuerySpec, Pair<QuerySpec, DerivedPropertyDataInternal>> enrichQueriesForDerivedProperties(
            QuerySpec[] querySpecs) {
        return _derivedPropertyManager.replaceDerivedWithSourcePropsInQueries(querySpecs);
    }

    /**
     * Rekeys results from the enriched specs to the caller's specs. The result of a rewritten spec
     * is merged again, as a one-element list, under the caller's spec. A spec that maps to itself,
     * or that is absent from the map, keeps its result untouched.
     */
    private Map<QuerySpec, ResultSetInfo> remapEnrichedQueryResults(
            Map<QuerySpec, ResultSetInfo> adapterResults,
            Map<QuerySpec, QuerySpec> transformerResults) {
        if (adapterResults == null || adapterResults.isEmpty()) {
            return new IdentityHashMap<>();
        }

        Map<QuerySpec, ResultSetInfo> retVal = new IdentityHashMap<>();
        for (final QuerySpec enrichedSpec : adapterResults.keySet()) {
            // find the input QuerySpec for the transformed QuerySpec
            final QuerySpec originalSpec = transformerResults.get(enrichedSpec);
            final ResultSetInfo enrichedResults = adapterResults.get(enrichedSpec);

            // For example, with the remapping {E → C}, E's result is merged under C. With {B → B}
            // the equals check sends B to the else branch, so its result is stored as is.
            if (originalSpec != null && !originalSpec.equals(enrichedSpec)) {
                retVal.put(originalSpec, _resultsMerger.mergeResults(originalSpec,
                        new ArrayList<ResultSetInfo>(Arrays.asList(enrichedResults))));
            } else {
                retVal.put(enrichedSpec, enrichedResults);
            }
        }

        return retVal;
    }

    /**
     * Replaces each spec in every detail's spec array through the same remapping. A new details
     * object is built only when at least one spec changed; otherwise the original instance is
     * reused. The adapter info, invocation id and elapsed time are carried over unchanged.
     */
    private List<DataAdapterExecutionDetails> remapEnrichedAdapterExecDetails(
            List<DataAdapterExecutionDetails> enrichedDetails,
            Map<QuerySpec, QuerySpec> transformerResults) {
        if (ArrayUtil.isNullOrEmpty(enrichedDetails)) {
            return new ArrayList<>();
        }

        List<DataAdapterExecutionDetails> remappedDetails = new ArrayList<>();
        for (DataAdapterExecutionDetails curAdapterDetails : enrichedDetails) {
            QuerySpec[] querySpecs = curAdapterDetails.getQuerySpecs();
            boolean isRemapped = false;
            List<QuerySpec> remappedSpecs = new ArrayList<>();
            for (QuerySpec curSpec : querySpecs) {
                QuerySpec origSpec = transformerResults.get(curSpec);
                if (origSpec != null && !origSpec.equals(curSpec)) {
                    remappedSpecs.add(origSpec);
                    isRemapped = true;
                } else {
                    remappedSpecs.add(curSpec);
                }
            }
            if (isRemapped){
                remappedDetails.add(
                        new DataAdapterExecutionDetails(curAdapterDetails.getDataAdapterInfo(),
                                curAdapterDetails.getInvocationId(),
                                curAdapterDetails.getElapsedTime(),
                                remappedSpecs.toArray(new QuerySpec[remappedSpecs.size()])));
            } else {
                remappedDetails.add(curAdapterDetails);
            }
        }

        return remappedDetails;
    }

    /*
     * Dynamic provider only has objects, as it doesn't return the requested properties.
     * Collect the objects from the dynamic provider, so we can filter them out in the next phase.
     */
    private Map<QuerySpec, Set<Object>> markDynamicAdapterObjects(
            Map<QuerySpec, List<ResultSetInfo>> adapterResultsByQuery) {

        assert adapterResultsByQuery != null;

        Map<QuerySpec, Set<Object>> dynamicObjects = new HashMap<>();

        // Every query gets an entry, which is an empty set when none of its result sets came from
        // a dynamic provider.
        for (Map.Entry<QuerySpec, List<ResultSetInfo>> entry : adapterResultsByQuery.entrySet()) {
            QuerySpec querySpec = entry.getKey();
            Set<Object> dynamicAdapterResults = new HashSet<>();
            for (ResultSetInfo resultSetInfo : entry.getValue()) {
                ResultSet resultSet = resultSetInfo.getResultSet();

                // A result set with no items contributes no objects.
                if (resultSet == null || resultSet.items == null) {
                    continue;
                }

                if (resultSet instanceof DynamicProviderResultSet) {
                    DynamicProviderResultSet dynamicProviderResultSet =
                            (DynamicProviderResultSet) resultSet;
                    if (! dynamicProviderResultSet.allowFallbackRequest ) {
                        /*
                         * allowFallbackRequest is set to false when creating resultSet
                         * corresponding to the work=sets returned by dynamic providers.
                         * this is done in order to differentiate the response between
                         * dynamic and fixed providers.
                         */
                        for (ResultItem resultItem : resultSet.items) {
                            // Only the object references are kept, not their property values. They
                            // are later removed from the objects sent to dynamic adapters for the
                            // remaining properties.
                            dynamicAdapterResults.add(resultItem.resourceObject);
                        }
                    }

                }
            }
            dynamicObjects.put(querySpec, dynamicAdapterResults);
        }
        return dynamicObjects;
    }

    /**
     * Regular providers only: no derived-property data is passed, and objects still missing
     * properties may be sent to dynamic adapters.
     */
    List<PropertyProvidersExecutionResult> getResultsFromPropertyProviders
    (DataAdaptersExecutionResult resultsPerQuery, ExecutionProfiler profiler)
            throws InterruptedException {
        return getResultsFromPropertyProviders(resultsPerQuery, false, profiler,
                null /*derivedPropDataPerInput*/);
    }

    /**
     * Derived-property data is keyed by the caller's query when there is one, otherwise by the
     * query sent to the adapters.
     */
    List<PropertyProvidersExecutionResult> getResultsFromDerivedPropertyProviders(
            DataAdaptersExecutionResult resultsPerQuery, ExecutionProfiler profiler,
            Map<QuerySpec, Pair<QuerySpec, DerivedPropertyDataInternal>> enrichmentInfo)
                    throws InterruptedException {
        // Example of the rekeying: {E → (C, d)} gives {C → d}, and {B → (null, d2)} gives {B →
        // d2}. These match the result keys left by remapAndCollectResultsForEnrichedQueries, which
        // the per-query lookup in the private pass relies on.
        Map<QuerySpec, DerivedPropertyDataInternal> derivedPropDataPerInput =
                new HashMap<>();
        if (enrichmentInfo != null && !enrichmentInfo.isEmpty()) {
            for (QuerySpec enrichedQuery : enrichmentInfo.keySet()) {
                Pair<QuerySpec, DerivedPropertyDataInternal> rewritesAndDPData =
                        enrichmentInfo.get(enrichedQuery);
                if (rewritesAndDPData != null && rewritesAndDPData.first != null) {
                    // query was rewritten
                    derivedPropDataPerInput.put(rewritesAndDPData.first,
                            rewritesAndDPData.second);
                } else {
                    // query wasn't rewritten
                    derivedPropDataPerInput.put(enrichedQuery,
                            rewritesAndDPData.second);
                }
            }
        }
        return getResultsFromPropertyProviders(resultsPerQuery, true, profiler,
                derivedPropDataPerInput);
    }

    /**
     * Fills properties in two passes over the same result map. The first pass fills only the
     * properties a query orders by, so the page/sort step has their values; the second fills
     * everything still missing. Returns one result per pass, with the ordering pass first.
     */
    List<PropertyProvidersExecutionResult> getResultsFromPropertyProviders
    (DataAdaptersExecutionResult resultsPerQuery, boolean derivedProps, ExecutionProfiler profiler,
            Map<QuerySpec, DerivedPropertyDataInternal> derivedPropDataPerInput)
                    throws InterruptedException {
        Map<QuerySpec, ResultSetInfo> currQueryToInitialResultMap = resultsPerQuery.getResultsPerQuery();
        if (currQueryToInitialResultMap == null || currQueryToInitialResultMap.isEmpty()) {
            return new ArrayList<>();
        }

        List<PropertyProvidersExecutionResult> providerResults =
                new ArrayList<PropertyProvidersExecutionResult>();


        // This is the same map as currQueryToInitialResultMap. Merges done by the passes therefore
        // show up here when the page/sort step runs.
        Map<QuerySpec, ResultSetInfo> currentResultsPerQuery = resultsPerQuery.getResultsPerQuery();

        Set<QuerySpec> queriesTransformedByQueryProcessors = currQueryToInitialResultMap.keySet();
        // The transformer runs again on the result keys. Providers are then asked with the
        // transformed spec, while merged values go back under the key they came from.
        Map<QuerySpec, QuerySpec> queriesMappedToInputQueries =
                transformQueries(queriesTransformedByQueryProcessors.toArray(new QuerySpec[queriesTransformedByQueryProcessors.size()]));

        Object token = profiler.startTimer(ORDERING_PROPERTY_TIME_LABEL);
        Set<QuerySpec> queriesTransformedByPropertyProviders = null;
        // Only the regular-provider path records which queries still have sort keys left after the
        // providers. The derived path hands an empty set to the page/sort step.
        if (!derivedProps) {
            queriesTransformedByPropertyProviders = new HashSet<>();
        }
        providerResults.add(getResultsFromPropertyProviders(resultsPerQuery, derivedProps,
                queriesMappedToInputQueries, true, derivedPropDataPerInput,
                queriesTransformedByPropertyProviders));
        profiler.stopTimer(token);

        token = profiler.startTimer(PAGE_SORT_TIME_LABEL);

        // Runs between the two passes: after the ordering properties are filled and before the
        // remaining properties are requested.
        ResultsManager.applyResultSpecsToResults(currentResultsPerQuery,
                queriesTransformedByPropertyProviders != null ?
                        queriesTransformedByPropertyProviders : Collections.<QuerySpec> emptySet());
        profiler.stopTimer(token);

        token = profiler.startTimer(REMAINING_PROPERTY_TIME_LABEL);
        //Fill requested properties that weren't filled :
        //1. for properties that don't have ordering defined, this will fill all of them
        //2. for properties with ordering defined the overhead will be in filling the properties
        //   for the objects that were trimmed by ResultManager, but this will keep all
        //   consistent between the different stages
        //    Also query processor was already applied, we just ask for the non filled properties
        providerResults.add(getResultsFromPropertyProviders(resultsPerQuery, derivedProps,
                queriesMappedToInputQueries, false, derivedPropDataPerInput,
                null));
        profiler.stopTimer(token);
        return providerResults;
    }

    /**
     * One pass over every query. It plans and invokes the provider calls, merges provider values
     * into the shared result map and records what no provider covers. For regular providers it
     * then sends that remainder to dynamic adapters. In the ordering pass, a query without
     * ordering properties is skipped and appears in neither map.
     */
    private PropertyProvidersExecutionResult getResultsFromPropertyProviders(
            DataAdaptersExecutionResult previousResultsPerQuery, boolean derivedProps,
            Map<QuerySpec, QuerySpec> queriesMappedToInputQueries, boolean ordering,
            Map<QuerySpec, DerivedPropertyDataInternal> derivedPropDataPerInput,
            Set<QuerySpec> queriesWithTransformedOrderBy) throws InterruptedException {
        Map<QuerySpec, ResultSetInfo> currentResultsPerQuery =
                previousResultsPerQuery.getResultsPerQuery();

        // Identity-keyed by the result-map key. Every processed query gets an entry, even when its
        // remainder is empty.
        Map<QuerySpec, PropertyProviderCallingInfo> unsuportedProviderInfos =
                new IdentityHashMap<>(currentResultsPerQuery.size());
        List<PropertyProviderExecutionDetails> execDetails =
                new LinkedList<PropertyProviderExecutionDetails>();

        //for each of the query spec we have:
        //a. get the objects
        //b. get the properties per type of these objects
        //c. ask the registry what are the property providers that can
        //   fill the properties for the objects in runtime
        //d. call the property providers. This step should be parallelized
        //e. merge the results back to the initial result per query
        for (QuerySpec querySpec : queriesMappedToInputQueries.keySet()) {
            final QuerySpec inputQuerySpec = queriesMappedToInputQueries.get(querySpec);
            DerivedPropertyDataInternal deriveProvicerPropData = null;
            if (derivedPropDataPerInput != null) {
                deriveProvicerPropData = derivedPropDataPerInput.get(inputQuerySpec);
            }
            Set<String> orderingProperties = null;
            // When non-empty, orderingProperties is a fresh mutable set. The provider step removes
            // from it the names that providers are asked for.
            if (ordering) {
                orderingProperties = getOrderingProperties(querySpec);
                if (orderingProperties.isEmpty()) {
                    continue;
                }
            }

            // results are keyed by the input query, providers are asked with the transformed one
            processPropertyProviderQueryResult(inputQuerySpec, querySpec,
                    currentResultsPerQuery,
                    unsuportedProviderInfos, execDetails, ordering, orderingProperties,
                    derivedProps, deriveProvicerPropData);
            // After the provider step the set holds only the sort keys that no provider was asked
            // for. A query is recorded only when some of its sort keys must come from elsewhere.
            if (queriesWithTransformedOrderBy != null && orderingProperties != null &&
                    !orderingProperties.isEmpty()) {
                //call before calling getQueryForRemainingProperties
                queriesWithTransformedOrderBy.add(inputQuerySpec);
            }
        }
        Map<QuerySpec, ResultSetInfo> augmentedResults = currentResultsPerQuery;
        DataAdaptersExecutionResult augmentedResult = null;
        // Derived-property passes never fall back to dynamic adapters, and their result carries no
        // adapter details.
        if (!derivedProps) {
            augmentedResult =
                    getDataFromDynamicAdaptersForRemainingProperties(currentResultsPerQuery,
                            unsuportedProviderInfos,
                            previousResultsPerQuery.getDynamicAdapterObjectsPerQuerySpec());
            augmentedResults = augmentedResult.getResultsPerQuery();
        }

        return new PropertyProvidersExecutionResult(
                augmentedResults,
                execDetails,
                augmentedResult != null ? augmentedResult.getAdaptersExecutionDetails() : null);
    }

    /**
     * Here querySpec receives the key of the result map, and inputQuerySpec receives the spec that
     * providers are asked with. The merged values replace the map entry for querySpec.
     */
    private void processPropertyProviderQueryResult(
            QuerySpec querySpec, QuerySpec inputQuerySpec,
            Map<QuerySpec, ResultSetInfo> currQueryToInitialResultMap,
            Map<QuerySpec, PropertyProviderCallingInfo> unsuportedProviderInfos,
            List<PropertyProviderExecutionDetails> execDetails, boolean ordering,
            Set<String> orderingProperties, boolean derivedProps,
            DerivedPropertyDataInternal deriveProvicerPropData)
                    throws InterruptedException {
        ResultSetInfo currentRes = currQueryToInitialResultMap.get(querySpec);
        // When orderingProperties is non-null, it limits the plan to those property names.
        PropertyProviderSpec ppSpec = getPropertyProviderSpec(inputQuerySpec,
                currentRes, orderingProperties,
                derivedProps, deriveProvicerPropData);
        Map<PropertyProviderAdapter, PropertyProviderCallingInfo> providerInfos =
                ppSpec.supportedProviderInfos;
        // When no provider covers anything, the stored result stays as it was. The uncovered
        // remainder is still recorded below.
        if (providerInfos.size() > 0) {
            if (ordering) {
                // Collects every property name in the provider requests and removes those names
                // from the caller's set of sort keys, which the caller checks afterwards.
                Set<String> unhandledOrderingProperties = getOrderingPropertiesForProviders(providerInfos);
                orderingProperties.removeAll(unhandledOrderingProperties);
                _logger.warn("Sorting on property-provider properties: " +
                        unhandledOrderingProperties);
            }
            //invoke property providers in parallel
            Pair<List<ResultSetInfo>, List<PropertyProviderExecutionDetails>> invokeRes =
                    invokePropertyProviders(inputQuerySpec, providerInfos);

            List<ResultSetInfo> invocationResults = invokeRes.first;
            List<ResultSetInfo> resultSetsToMerge =
                    new ArrayList<ResultSetInfo>(invocationResults.size() + 1);
            // The current result goes first in the merge list, followed by the provider results in
            // the order the providers were invoked.
            resultSetsToMerge.add(currentRes);
            resultSetsToMerge.addAll(invocationResults);

            ResultSetInfo mergeResultSet =
                    _resultsMerger.mergeResults(querySpec, resultSetsToMerge);
            currQueryToInitialResultMap.put(querySpec, mergeResultSet);
            List<PropertyProviderExecutionDetails> invokeDetails = invokeRes.second;
            if (invokeDetails != null && invokeDetails.size() > 0) {
                // For derived passes, each detail is copied into a derived-provider detail that
                // carries the source property names per type.
                if (derivedProps && deriveProvicerPropData != null) {
                    invokeDetails = asDerivedPropProviderExecDetails(invokeDetails,
                            deriveProvicerPropData.getSourcePropertyNamesByType());
                }
                execDetails.addAll(invokeDetails);
            }
        }

        // also keep track of the unsupported providers info
        unsuportedProviderInfos.put(querySpec, ppSpec.unsupportedProviderInfo);
    }

    /**
     * Returns a new list with the same size and order, each entry a copy with the map of source
     * properties attached.
     */
    private static List<PropertyProviderExecutionDetails> asDerivedPropProviderExecDetails(
            List<PropertyProviderExecutionDetails> propProviderExecDetails,
            Map<String, List<String>> sourcePropsByType) {
        List<PropertyProviderExecutionDetails> derivedPropProviderExecDetails =
                new ArrayList<>(propProviderExecDetails.size());
        for (PropertyProviderExecutionDetails propProviderExecution : propProviderExecDetails) {
            final DerivedPropertyProviderExecutionDetails  derivedPropProviderDetails =
                    DerivedPropertyProviderExecutionDetails.copyOf(propProviderExecution,
                            sourcePropsByType);
            derivedPropProviderExecDetails.add(derivedPropProviderDetails);
        }
        return derivedPropProviderExecDetails;
    }

    /**
     * Flattens all ordering property names into one set, so duplicates collapse. For example,
     * orderings [name, state] and [name] give {name, state}. Returns the immutable empty set when
     * there is no result spec, no order or no ordering properties.
     */
    private static Set<String> getOrderingProperties(QuerySpec querySpec) {
        assert querySpec != null;

        if (querySpec.resultSpec == null || querySpec.resultSpec.order == null
                || ArrayUtil.isNullOrEmpty(querySpec.resultSpec.order.orderingProperties)) {
            return Collections.emptySet();
        }
        OrderingPropertySpec[] orderPropSpecs = querySpec.resultSpec.order.orderingProperties;
        Set<String> orderingProps = new HashSet<String>();
        for (OrderingPropertySpec orderPropSpec : orderPropSpecs) {
            if (orderPropSpec != null && orderPropSpec.propertyNames != null) {
                for (String propName : orderPropSpec.propertyNames) {
                    orderingProps.add(propName);
                }
            }
        }
        return orderingProps;
    }

    /**
     * Returns the union of the property names across all provider requests, skipping null calling
     * infos and null names.
     */
    private static Set<String> getOrderingPropertiesForProviders(
            Map<PropertyProviderAdapter, PropertyProviderCallingInfo> providerInfos) {
        if (providerInfos == null) {
            return Collections.emptySet();
        }

        Set<String> orderingProperties = new HashSet<String>();
        for (PropertyProviderAdapter provider : providerInfos.keySet()) {
            PropertyProviderCallingInfo callingInfo = providerInfos.get(provider);
            if (callingInfo == null) {
                continue;
            }
            extractPropertyNames(callingInfo.propertySet, orderingProperties);
        }
        return orderingProperties;
    }

    private static void extractPropertyNames(Set<PropertySpec> propertySpecSet,
            Set<String> orderingProperties) {
        if (propertySpecSet == null) {
            return;
        }
        for (PropertySpec spec : propertySpecSet) {
            if (spec == null) {
                continue;
            }
            for (String prop : spec.propertyNames) {
                if (prop != null) {
                    orderingProperties.add(prop);
                }
            }
        }
    }

    /**
     * Builds one task per provider, runs them together and returns the result sets and the details
     * in the order that providerInfos iterates. The object and property sets are copied to arrays
     * before the tasks are built, so a task works only with those arrays.
     */
    private Pair<List<ResultSetInfo>, List<PropertyProviderExecutionDetails>>
    invokePropertyProviders(QuerySpec query,
            Map<PropertyProviderAdapter, PropertyProviderCallingInfo> providerInfos)
                    throws InterruptedException {

        int numberOfProviders = providerInfos.size();
        assert numberOfProviders > 0 : "There should be at least one property provider";

        List<Callable<PropertyProviderExecutionResult>> callableList =
                new ArrayList<Callable<PropertyProviderExecutionResult>>(numberOfProviders);
        List<PropertyProviderAdapter> providers =
                new ArrayList<PropertyProviderAdapter>(numberOfProviders);
        for (final PropertyProviderAdapter provider : providerInfos.keySet()) {
            //create a callable that will invoke the provider and return resultSet
            providers.add(provider);
            PropertyProviderCallingInfo callingInfo = providerInfos.get(provider);
            final Object[] objSetArray = callingInfo.objectSet.toArray(EMPTY_OBJECTS);
            final PropertySpec[] propSpecForRemainingProps = callingInfo.propertySet.toArray(EMPTY_PROP_SPECS);

            final DerivedPropertyData derivedPropertyData = callingInfo.derivedPropertyData;

            Callable<PropertyProviderExecutionResult> propertyProviderCommand =
                    new Callable<PropertyProviderExecutionResult>() {
                @Override
                public PropertyProviderExecutionResult call() {
                    // Fetched when the task runs, not when it is built. The provider's elapsed
                    // time is recorded under the task's toString label.
                    ExecutionProfiler profiler = SessionUtil.getExecutionProfiler();
                    PropertyProviderExecutionResult result =
                            getResultFromPropertyProvider(query, provider,
                                    objSetArray, propSpecForRemainingProps,
                                    derivedPropertyData);
                    //for dynamic provider this might be different;
                    result.result.getResultSet().queryName = query.name;
                    profiler.putExecutionTime(this.toString(), result.details.getElapsedTime());
                    return result;
                }

                @Override
                public String toString() {
                    // Used as the profiler label for this provider's elapsed time.
                    return "Property provider " + provider;
                }
            };
            callableList.add(propertyProviderCommand);
        }
        List<PropertyProviderExecutionResult> providerResults =
                executeProperyProviderTasks(providers, callableList, query);
        List<PropertyProviderExecutionDetails> execDetails =
                new ArrayList<PropertyProviderExecutionDetails>(numberOfProviders);
        List<ResultSetInfo> results =
                new ArrayList<ResultSetInfo>(numberOfProviders);

        //process the callables
        for (PropertyProviderExecutionResult res : providerResults) {
            results.add(res.result);
            execDetails.add(res.details);
        }
        return new Pair<>(results, execDetails);
    }


    /**
     * Pairs the i-th task result with the i-th provider, so providerList and callables must stay
     * in the same order. A task that threw or timed out becomes an error result instead of an
     * exception, so the other providers' results are still returned.
     */
    private List<PropertyProviderExecutionResult> executeProperyProviderTasks(
            List<PropertyProviderAdapter> providerList,
            List<Callable<PropertyProviderExecutionResult>> callables, QuerySpec query)
                    throws InterruptedException {

        assert (providerList != null && callables != null);
        assert (providerList.size() == callables.size());
        List<ExecutorUtil.TaskResult<PropertyProviderExecutionResult>> providerResults =
                _taskExecutor.executeTasks(callables);
        List<PropertyProviderExecutionResult> results =
                new ArrayList<PropertyProviderExecutionResult>(providerResults.size());

        PropertyProviderExecutionResult res;
        for (int i=0; i<providerResults.size(); i++) {
            ExecutorUtil.TaskResult<PropertyProviderExecutionResult> providerTaskResult =
                    providerResults.get(i);
            Exception e = providerTaskResult.getException();
            if (e != null) {
                ResultSetInfo taskResultSet = ResultSetInfo.createErrorResult(
                        processPropertyProviderTaskException(providerList.get(i), e));
                res = new PropertyProviderExecutionResult(taskResultSet, null);
            } else {
                res = providerTaskResult.getResult();
            }
            results.add(res);
        }
        return results;
    }

    /**
     * Only a TimeoutException is rewrapped: it becomes a DataServiceException with a localized
     * message that names the provider and the timeout in seconds, keeping the timeout as its
     * cause. Any other exception is returned unchanged.
     */
    private Exception processPropertyProviderTaskException(PropertyProviderAdapter adapter,
            Exception e) {
        if ( !(e instanceof TimeoutException) ) {
            return e;
        }

        String persistedId = Utils.renderPropertyProvider(adapter);
        String localized = Utils.getLocalizedString(
                "error.propertyProviderTimeout");
        String translatedError = String.format(localized, persistedId,
                _taskExecutor.getTaskTimeoutInSecs());
        return new DataServiceException(translatedError, e);
    }

    /**
     * Turns each query's uncovered remainder into a new spec named after the caller's spec and
     * mapped back to it. For example, a query named vms yields one named remaining-property-vms. A
     * remainder with no objects or no named properties produces no entry.
     */
    private Map<QuerySpec, QuerySpec> createQueryForRemainingProperties(
            Map<QuerySpec, PropertyProviderCallingInfo> unsupportedProviderInfos) {
        Map<QuerySpec, QuerySpec> queriesForRemainingProperties = new HashMap<>();
        for (Map.Entry<QuerySpec, PropertyProviderCallingInfo> entry :
            unsupportedProviderInfos.entrySet()) {

            QuerySpec querySpec = entry.getKey();
            PropertyProviderCallingInfo unsupportedProviderInfo = entry.getValue();
            QuerySpec remainingPropQuerySpec =
                    createQueryForRemainingProperties(unsupportedProviderInfo.objectSet,
                            unsupportedProviderInfo.propertySet);
            if (remainingPropQuerySpec != null) {
                remainingPropQuerySpec.name = "remaining-property-" + querySpec.name;
                queriesForRemainingProperties.put(remainingPropQuerySpec, querySpec);
            }
        }
        return queriesForRemainingProperties;
    }

    /**
     * Returns null when there are no objects or no named properties. Otherwise the spec targets
     * exactly the given objects, each by an identity constraint joined with OR. It requests the
     * filtered property specs, with an empty result spec and an empty options map.
     */
    private QuerySpec createQueryForRemainingProperties(Set<Object> objectSet,
            Set<PropertySpec> propertySet) {
        if (objectSet.isEmpty()) {
            return null;
        }

        if (propertySet.isEmpty()) {
            return null;
        }

        // Only the property specs with non-empty property names should be looked at.
        // Consider properties with empty property names as if they don't exist.
        Collection<PropertySpec> filteredPropertySet =
                CollectionUtil.filter(propertySet, new Predicate<PropertySpec>() {
            @Override
            public boolean evaluate(PropertySpec obj) {
                return ! ArrayUtil.isNullOrEmpty(obj.propertyNames);
            }
        });

        if (filteredPropertySet.isEmpty()) {
            return null;
        }

        // For example, objects a and b give OR(identity a, identity b).
        List<Constraint> innerConstraints = new ArrayList<Constraint>();
        for (Object obj : objectSet) {
            ObjectIdentityConstraint identityConst = new ObjectIdentityConstraint();
            identityConst.target = obj;
            innerConstraints.add(identityConst);
        }
        if (innerConstraints.isEmpty()) {
            return null;
        }

        CompositeConstraint constraint = new CompositeConstraint();
        constraint.conjoiner = Conjoiner.OR;
        constraint.nestedConstraints = innerConstraints.toArray(EMPTY_CONSTRAINTS);
        ResourceSpec resourceSpec = new ResourceSpec();
        resourceSpec.propertySpecs = filteredPropertySet.toArray(EMPTY_PROP_SPECS);
        resourceSpec.constraint = constraint;
        QuerySpec querySpec = new QuerySpec();
        querySpec.resourceSpec = resourceSpec;
        querySpec.resultSpec = new ResultSpec();
        querySpec.options = new HashMap<>();
        return querySpec;
    }

    /**
     * Plans the provider calls for one query. For each object type it takes the requested
     * properties still unfilled, optionally narrowed to sort keys, and asks the registry which
     * providers (regular or derived) cover them. Objects and property specs are then grouped per
     * provider. Properties no provider covers go into the single unsupported entry. Returns an
     * empty plan when nothing remains or no objects were enumerated.
     */
    private PropertyProviderSpec getPropertyProviderSpec(QuerySpec originalQuerySpec,
            ResultSetInfo resultSetInfo, Set<String> orderingProperties,
            boolean derivedProps, DerivedPropertyData derivedPropData) {

        assert originalQuerySpec != null && originalQuerySpec.resourceSpec != null;
        assert resultSetInfo != null && resultSetInfo.getResultSet() != null;

        PropertyProviderSpec ppSpec = new PropertyProviderSpec();

        ResultDirectory resultDirectory =
                new ResultDirectory(_metadataRegistry, originalQuerySpec, resultSetInfo);

        if (! resultDirectory.hasRemainingProperties()) {
            return ppSpec;
        }

        Map<String, Set<Object>> enumeratedObjects = resultDirectory.getEnumeratedObjects();
        if (enumeratedObjects.isEmpty()) {
            return ppSpec;
        }

        for (String type : enumeratedObjects.keySet()) {
            Set<Object> enumObjsSet = enumeratedObjects.get(type);
            if (enumObjsSet.isEmpty()) {
                continue;
            }

            // reminding props for the current type of objects
            Set<String> remainingProps = resultDirectory.getRemainingPropertiesFor(type);

            // retainAll changes, in place, the set that the directory returned.
            if (orderingProperties != null) {
                //ask property providers for the relevant properties from now on
                remainingProps.retainAll(orderingProperties);
            }

            if (remainingProps.isEmpty()) {
                continue;
            }

            Collection<PropertyProviderInfo> propProviderInfos = null;
            if (! derivedProps) {
                propProviderInfos = _dataAdapterRegistry.getPropertyProviders(
                        type, remainingProps);
            } else  {
                propProviderInfos = _dataAdapterRegistry.getDerivedPropertyProviders(
                        type, remainingProps);
            }

            // Starts from all remaining names and drops what each provider reports. For example,
            // remaining {name, cpu, tag} with one provider offering {name, cpu} leaves {tag} for
            // the unsupported entry.
            Set<String> unhandledProperties = new HashSet<>(remainingProps);
            for (PropertyProviderInfo propProviderInfo : propProviderInfos) {
                PropertyProviderAdapter propertyProvider = propProviderInfo.propertyProvider;
                PropertyProviderCallingInfo currCallingInfo =
                        ppSpec.supportedProviderInfos.get(propertyProvider);
                // A provider serving several types gets one calling info, which collects objects
                // and specs across those types.
                if (currCallingInfo == null) {
                    currCallingInfo = new PropertyProviderCallingInfo();
                    ppSpec.supportedProviderInfos.put(propertyProvider, currCallingInfo);
                }
                //save types of objects for this property provider
                currCallingInfo.objectSet.addAll(enumObjsSet);

                Set<String> providedProps = propProviderInfo.providedProperties;

                //property requests for the current property provider
                PropertySpec currentPropSpec = getPropertySpec(resultDirectory,
                        type, propProviderInfo.providedProperties);
                currCallingInfo.propertySet.add(currentPropSpec);
                // Every calling info of this query gets the same derived data object, and so does
                // the unsupported entry below.
                currCallingInfo.derivedPropertyData = derivedPropData;

                unhandledProperties.removeAll(providedProps);
            }

            //record unsupported properties per objects
            if (! unhandledProperties.isEmpty()) {
                PropertyProviderCallingInfo unsupportedProviderInfo =
                        ppSpec.unsupportedProviderInfo;
                // Objects of every type with uncovered properties are gathered into the one
                // unsupported object set, each type adding its own property spec.
                unsupportedProviderInfo.objectSet.addAll(enumObjsSet);
                PropertySpec currentPropSpec = getPropertySpec(resultDirectory,
                        type, unhandledProperties);
                unsupportedProviderInfo.propertySet.add(currentPropSpec);
                unsupportedProviderInfo.derivedPropertyData = derivedPropData;

            }
        }

        return ppSpec;
    }

    /**
     * Builds a PropertySpec for one type with the given names and the parameters the directory
     * holds for those names.
     */
    private static PropertySpec getPropertySpec(ResultDirectory resultDirectory, String type,
            Set<String> propertyNames) {
        ParameterSpec[] params =
                resultDirectory.getParametersFor(propertyNames)
                    .toArray(EMPTY_PARAMETER_SPECS);
        return Utils.newPropertySpec(type,
                        propertyNames.toArray(EMPTY_STRINGS),
                        params);
    }

    /**
     * Asks the dynamic adapters for the properties that no property provider supports
     * and merges their results into the previous results.
     */
    private DataAdaptersExecutionResult getDataFromDynamicAdaptersForRemainingProperties(
            final Map<QuerySpec, ResultSetInfo> previousResults,
            final Map<QuerySpec, PropertyProviderCallingInfo> unsupportedProviderInfos,
            final Map<QuerySpec, Set<Object>> dynamicAdaptersObjects) throws InterruptedException {
        // If no unsupportedProviders or no providers return same results

        if (unsupportedProviderInfos.isEmpty()) {
            // Each early return hands back the previous results with no adapter details. This
            // happens when nothing is uncovered, there are no results, there are no dynamic
            // adapters, or no remaining queries survive the filtering.
            return new DataAdaptersExecutionResult(previousResults, null);
        }

        if (previousResults.isEmpty()) {
            return new DataAdaptersExecutionResult(previousResults, null);
        }

        Collection<DataAdapterInfo> dynamicAdapters = _dataAdapterRegistry.getDynamicAdapters();
        if (dynamicAdapters.size() == 0) {
            return new DataAdaptersExecutionResult(previousResults, null);
        }
        // Changes the uncovered object sets in place before the remaining queries are built from
        // them, so objects already returned by dynamic providers are not asked for again.
        filterDynamicAdapterRetrievedObjects(unsupportedProviderInfos, dynamicAdaptersObjects);
        Map<QuerySpec, QuerySpec> queriesForRemainigProps =
                createQueryForRemainingProperties(unsupportedProviderInfos);
        if (queriesForRemainigProps.isEmpty()) {
            return new DataAdaptersExecutionResult(previousResults, null);
        }
        // Only generated queries that involve a non-explicit type are sent on.
        QuerySpec[] remainingQueries =
                getQueriesAppropriateForDynamicAdapters(queriesForRemainigProps.keySet());
        if (remainingQueries.length == 0) {
            return new DataAdaptersExecutionResult(previousResults, null);
        }
        List<Callable<DataAdaptersExecutionResult>> remainingPropCallables =
                new ArrayList<>(dynamicAdapters.size());
        List<DataAdapterUtil.DataAdapterQueryBatch> adapterQueryBatches =
                new ArrayList<>(dynamicAdapters.size());

        // Every dynamic adapter gets every remaining query. The batches list mirrors the callables
        // one to one, in the same order.
        for (DataAdapterInfo dynamicAdapter : dynamicAdapters) {
            Callable<DataAdaptersExecutionResult> remPropsCallable =
                    DataAdapterUtil.createAdapterTask(dynamicAdapter, remainingQueries,
                            "Dynamic adapter");
            remainingPropCallables.add(remPropsCallable);
            adapterQueryBatches.add(new DataAdapterUtil.DataAdapterQueryBatch(dynamicAdapter,
                    remainingQueries));
        }
        List<DataAdaptersExecutionResult> remainingPropResults =
                DataAdapterUtil.executeAdapterTasks(_taskExecutor, adapterQueryBatches,
                        remainingPropCallables);

        return mergeDataAdapterResults(previousResults,
                queriesForRemainigProps, remainingPropResults);
    }

    private void filterDynamicAdapterRetrievedObjects(
            Map<QuerySpec, PropertyProviderCallingInfo> unsupportedProviderInfos,
            Map<QuerySpec, Set<Object>> dynamicAdaptersObjects) {

        if (dynamicAdaptersObjects == null) {
            return;
        }
        // dynamic providers only return the objects that were retrieved.
        // this information we need to remove from the list of objects for
        // which we ask dynamic provider to provide properties
        for (Map.Entry<QuerySpec, PropertyProviderCallingInfo> unsupportedObjects :
            unsupportedProviderInfos.entrySet()) {
            Set<Object> dynamicObjects = dynamicAdaptersObjects.get(unsupportedObjects.getKey());
            PropertyProviderCallingInfo callingInfo = unsupportedObjects.getValue();
            // A query without an entry in the dynamic-object map keeps all of its objects.
            if (dynamicObjects != null) {
                callingInfo.objectSet.removeAll(dynamicObjects);
            }
        }
    }

    /**
     * only pass to the dynamic provider those queries that contain properties from objects with
     * a type more concrete than the declared one
     */
    private QuerySpec[] getQueriesAppropriateForDynamicAdapters(Collection<? extends QuerySpec> queries) {
        assert queries != null;
        if (queries.isEmpty()) {
            return EMPTY_QUERY_SPECS;
        }
        // determine if any of the queries request object of a non-explicit-type
        List<QuerySpec> dynamicAdapterQueries = null;
        for (final QuerySpec query : queries) {
            // A query is kept when Utils.containsNonExplicitType reports true for it against the
            // metadata registry. The list is created on the first match.
            if (Utils.containsNonExplicitType(query, _metadataRegistry)) {
                if (dynamicAdapterQueries == null) {
                    dynamicAdapterQueries = new ArrayList<>(queries.size());
                }
                dynamicAdapterQueries.add(query);
            }
        }
        return (dynamicAdapterQueries != null && !dynamicAdapterQueries.isEmpty()) ?
                dynamicAdapterQueries.toArray(new QuerySpec[dynamicAdapterQueries.size()]) :
                    EMPTY_QUERY_SPECS;
    }

    /**
     * Folds each dynamic adapter's results into currentQueryResults in place, then returns that
     * same map together with all the adapters' details. Each sub-query result is merged with
     * whatever is currently stored under the caller's spec, so the results of several adapters
     * accumulate in turn.
     */
    private DataAdaptersExecutionResult mergeDataAdapterResults(
            Map<QuerySpec, ResultSetInfo> currentQueryResults,
            Map<QuerySpec, QuerySpec> remainingPropQueries,
            List<DataAdaptersExecutionResult> remainingPropResults) {
        List<DataAdapterExecutionDetails> adaptersExecutionDetails =
                new LinkedList<DataAdapterExecutionDetails>();
        for (DataAdaptersExecutionResult remainingProp : remainingPropResults) {
            Map<QuerySpec, ResultSetInfo> remainingPropResult = remainingProp.getResultsPerQuery();
            if (remainingPropResult == null) {
                _logger.info("resultsForRemainingProperties is null.");
                continue;
            }
            for (QuerySpec querySpec : remainingPropResult.keySet()) {
                // The map links each generated sub-query back to the caller's spec, which is the
                // key in currentQueryResults.
                QuerySpec enrichedQuerySpec = remainingPropQueries.get(querySpec);
                List<ResultSetInfo> currentAndRemainingProps = new ArrayList<ResultSetInfo>();
                ResultSetInfo currentResults = currentQueryResults.get(enrichedQuerySpec);
                currentAndRemainingProps.add(currentResults);
                ResultSetInfo newResults = remainingPropResult.get(querySpec);
                // A failed sub-query is logged, and its error is cleared before the merge, so the
                // merge never receives an error from this source.
                if (newResults.getResultSet().error != null) {
                    logInabilityToRetrieveRemainingProperties(querySpec);
                    newResults.getResultSet().error = null;
                }
                // The sub-query's matched count is zeroed before merging, in the same way
                // getDataFromPropertyProvider zeroes it on provider results.
                newResults.getResultSet().totalMatchedObjectCount = 0;
                currentAndRemainingProps.add(newResults);
                ResultSetInfo mergedResults = _resultsMerger.mergeResults(enrichedQuerySpec,
                        currentAndRemainingProps);
                currentQueryResults.put(enrichedQuerySpec, mergedResults);
            }
            List<DataAdapterExecutionDetails> currentAdapterExecutionDetails =
                    remainingProp.getAdaptersExecutionDetails();
            if ((currentAdapterExecutionDetails != null) &&
                    (currentAdapterExecutionDetails.size() > 0)) {
                adaptersExecutionDetails.addAll(currentAdapterExecutionDetails);
            }
        }
        return new DataAdaptersExecutionResult(currentQueryResults, adaptersExecutionDetails);
    }

    /**
     * Logs the property names requested by the generated remaining-property query. Does nothing
     * when that query has no property specs.
     */
    private static void logInabilityToRetrieveRemainingProperties(QuerySpec originalQuery) {
        if (originalQuery == null || originalQuery.resourceSpec == null
                || originalQuery.resourceSpec.propertySpecs == null) {
            return;
        }
        StringBuilder remainingProps = new StringBuilder();
        remainingProps.append("Cannot retrieve remaining properties: [");
        for (PropertySpec propertySpec : originalQuery.resourceSpec.propertySpecs) {
            for (int i = 0; i < propertySpec.propertyNames.length; i++) {
                String prop = propertySpec.propertyNames[i];
                if (i > 0) {
                    remainingProps.append(",");
                }
                remainingProps.append(prop);
            }
        }
        remainingProps.append("] from dynamic-adpater");
        _logger.warn(remainingProps.toString());
    }

    /**
     * Times one provider call in wall-clock milliseconds and pairs the result with details that
     * carry the invocation id from the log context. The context is closed in finally, so it also
     * ends when an Error escapes.
     */
    private static PropertyProviderExecutionResult getResultFromPropertyProvider(
            QuerySpec originalQuery, PropertyProviderAdapter provider,
            Object[] safeObjArray, PropertySpec[] propSpecForRemainingProps,
            DerivedPropertyData derivedPropertyData) {
        ViseDsLogConfigurator.ViseDsLogContext context =
                ViseDsLogConfigurator.onPropertyProviderStart(provider);
        try {
            long startTime = System.currentTimeMillis();
            ResultSetInfo taskResultSet = getDataFromPropertyProvider(provider, safeObjArray,
                    propSpecForRemainingProps, derivedPropertyData);
            long elapsedTime = System.currentTimeMillis() - startTime;
            PropertyProviderExecutionDetails details =
                    new PropertyProviderExecutionDetails(provider,
                            context.getInvocationId(), elapsedTime,
                            originalQuery,
                            propSpecForRemainingProps);
            return new PropertyProviderExecutionResult(taskResultSet, details);
        } finally {
            context.close();
        }
    }

    /**
     * Turns failures into results. A null result set becomes an empty result, an Exception becomes
     * an error result, and an AssertionError is wrapped in an IllegalStateException that names the
     * provider. Provider result sets have their matched count set to 0.
     */
    private static ResultSetInfo getDataFromPropertyProvider(
            PropertyProviderAdapter provider, Object[] safeObjArray,
            PropertySpec[] propSpecForRemainingProps,
            DerivedPropertyData derivedPropertyData) {
        ResultSetInfo taskResultSet = null;
        PropertyRequestSpec propertyRequestSpec = new PropertyRequestSpec();
        propertyRequestSpec.objects = safeObjArray;
        propertyRequestSpec.properties = propSpecForRemainingProps;
        propertyRequestSpec.derivedPropertyData = derivedPropertyData;
        try {
            ResultSet resultSet = provider.getProperties(propertyRequestSpec);
            if (resultSet != null) {
                resultSet.totalMatchedObjectCount = 0;
                taskResultSet = ResultSetInfo.getResultSetInfo(resultSet, true);
            } else {
                taskResultSet = ResultSetInfo.newEmptyResultSetInfo();
            }
        } catch (Exception e) {
            taskResultSet = ResultSetInfo.createErrorResult(e);
        } catch (AssertionError e) {
            //There are cases when property provider internally contract is not maintained
            //and Assertion is thrown instead of an exception
            String custMessage = String.format(
                    "Property provider adapter [%s] failed with internal "
                            + "assertion error with message `%s'.",
                            provider, e.getMessage());
            IllegalStateException exceptionToReport = new IllegalStateException(custMessage, e);
            taskResultSet = ResultSetInfo.createErrorResult(exceptionToReport);
        }

        return taskResultSet;
    }

    /**
     * Release the resources
     */
    void shutdown() {
        // Stops the executor that provider and adapter tasks share.
        _taskExecutor.shutdown();
    }

    //it will help save memory if requests of same property provider are aggregated
    private static class PropertyProviderCallingInfo {
        final Set<Object> objectSet = new HashSet<Object>();
        final Set<PropertySpec> propertySet = new HashSet<PropertySpec>();
        DerivedPropertyData derivedPropertyData;
    }

    /**
     * The provider plan for one query: one entry per supported provider plus one uncovered
     * remainder.
     */
    private static class PropertyProviderSpec {
        // In the registry's order, which the merge of their values follows (the first one wins).
        final Map<PropertyProviderAdapter, PropertyProviderCallingInfo> supportedProviderInfos =
                new LinkedHashMap<PropertyProviderAdapter, PropertyProviderCallingInfo>();

        final PropertyProviderCallingInfo unsupportedProviderInfo =
                new PropertyProviderCallingInfo();
    }

    /**
     * Outcome of one provider task. The result is asserted non-null; details is null when the
     * executor reported the task as failed.
     */
    private static class PropertyProviderExecutionResult {
        final ResultSetInfo result;
        final PropertyProviderExecutionDetails details;

        PropertyProviderExecutionResult(ResultSetInfo result,
                PropertyProviderExecutionDetails details) {
            assert result != null;
            this.result = result;
            this.details = details;
        }
    }
}
