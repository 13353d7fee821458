/*
 * Splits a multi-query data request between the _isa adapter and the _rise adapter and merges
 * their answers. If the tracker holds no groups, the whole request goes straight to _rise.
 * Otherwise each query either goes only to _rise, when every type in its constraint is a global
 * resource, or goes to both adapters. Queries sent to both are rewritten so that each side returns
 * enough rows and the ordering properties, which lets sorting and paging be redone after the
 * merge. _rise runs on the executor while _isa runs on the calling thread, and result set i always
 * lines up with query i.
 */
package com.vmware.vise.data.adapters.core.mixfed;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DynamicProviderAdapter;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.search.metadata.MetadataDirectory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link DynamicProviderAdapter} implementation for mixed data federation model - legacy nodes and RISE
 * providers.
 *
 * <p>
 * This implementation must:
 * <ul>
 * <li>execute legacy and RISE query specs separately
 * <li>forward as is queries for global resources to RISE only
 * <li>merge results from legacy and RISE queries
 * </ul>
 *
 */
public final class DataServiceMixedFederationAdapter implements DynamicProviderAdapter {
    private static final Logger _logger = LoggerFactory
            .getLogger(DataServiceMixedFederationAdapter.class);

    /**
     * Receives only the queries that are not global-only; for the other queries its request holds
     * a null slot.
     */
    private final DynamicProviderAdapter _isa;
    private final DynamicProviderAdapter _rise;
    private final ExecutorService _executor;
    private final MetadataDirectory _metadataDirectory;
    /**
     * Asked on every call, so registry events that add or remove groups switch later calls between
     * the direct path and the mixed path.
     */
    private final MixedFederationInventoryServiceTracker _invSvcTracker;

    /**
     * Each call builds a new tracker, which registers itself as a listener on the session's
     * registry.
     */
    public static DynamicProviderAdapter federateWithLegacyNodes(
            DynamicProviderAdapter isaAdapter,
            DynamicProviderAdapter riseAdapter,
            ExecutorService executor,
            MetadataDirectory metadataDirectory,
            String sessionId) {
        assert isaAdapter != null;
        assert riseAdapter != null;
        assert executor != null;
        assert metadataDirectory != null;
        assert sessionId != null;
        return new DataServiceMixedFederationAdapter(
                isaAdapter,
                riseAdapter,
                executor,
                metadataDirectory,
                MixedFederationInventoryServiceTracker.forSession(sessionId));
    }

    /* package-private */ DataServiceMixedFederationAdapter(
            DynamicProviderAdapter isaAdapter,
            DynamicProviderAdapter riseAdapter,
            ExecutorService executor,
            MetadataDirectory metadataDirectory,
            MixedFederationInventoryServiceTracker invSvcTracker) {
        // Unlike the factory, this constructor takes a ready tracker instead of a session id.
        assert isaAdapter != null;
        assert riseAdapter != null;
        assert executor != null;
        assert metadataDirectory != null;
        assert invSvcTracker != null;

        _isa = isaAdapter;
        _rise = riseAdapter;
        _executor = executor;
        _metadataDirectory = metadataDirectory;
        _invSvcTracker = invSvcTracker;
    }

    @Override
    public Response getData(RequestSpec spec) throws Exception {
        Validate.notNull(spec);

        if (_invSvcTracker.noInventoryServices()) {
            // no legacy VCs (only RISE) => no need to use mixed data federation model
            _logger.debug("No legacy nodes found. Will not use mixed federation with InventoryService.");
            return _rise.getData(spec);
        }

        _logger.debug("Using mixed federation with InventoryService.");

        // Both requests keep the caller's query count, with null in the _isa slots of global-only
        // queries; the assert below relies on that.
        MixedFederationRequest mixedFederationRequest = federate(spec);
        assert mixedFederationRequest.isaRequest.querySpec.length
                == mixedFederationRequest.riseRequest.querySpec.length;

        // _rise starts first so that it overlaps with the _isa call; its future is read only after
        // _isa returns, so an _isa exception propagates before the future is read.
        Future<Response> riseResponseFuture = submit(_rise, mixedFederationRequest.riseRequest);
        Response isaResponse = getData(_isa, mixedFederationRequest.isaRequest);

        // Blocks until _rise finishes; a failure there arrives wrapped in an ExecutionException.
        Response riseResponse = riseResponseFuture.get();
        return merge(spec, isaResponse, riseResponse);
    }

    private Future<Response> submit(final DynamicProviderAdapter adapter, final RequestSpec request) {
        return _executor.submit(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                // Goes through the static helper so that null query slots are compacted on the
                // worker thread as well.
                return getData(adapter, request);
            }
        });
    }

    private MixedFederationRequest federate(RequestSpec spec) {
        assert spec != null;
        assert spec.querySpec != null;

        QuerySpec[] isaQuerySpecs = new QuerySpec[spec.querySpec.length];
        QuerySpec[] riseQuerySpecs = new QuerySpec[spec.querySpec.length];
        for (int index = 0; index < spec.querySpec.length; index++) {
            QuerySpec querySpecToFederate = spec.querySpec[index];
            // A global-only query goes to _rise unchanged and leaves a null _isa slot, which the
            // helper skips.
            if (traverseOnlyThroughGlobalResources(querySpecToFederate)) {
                isaQuerySpecs[index] = null;
                riseQuerySpecs[index] = querySpecToFederate;
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Query for global resources will be sent only to RISE: \n{}",
                            Utils.renderQuerySpec(querySpecToFederate));
                }
            } else {
                // The same rewritten instance is placed in both requests.
                QuerySpec federatedQuerySpec = federate(querySpecToFederate);
                isaQuerySpecs[index] = federatedQuerySpec;
                riseQuerySpecs[index] = federatedQuerySpec;
            }
        }
        return new MixedFederationRequest(
                requestWithQueries(spec, isaQuerySpecs),
                requestWithQueries(spec, riseQuerySpecs));
    }

    /**
     * Returns the input object itself when no rewrite is needed, and a modified clone otherwise.
     */
    private static QuerySpec federate(QuerySpec querySpec) {
        assert querySpec != null;
        if (querySpec.resultSpec == null) {
            // must have ResultSpec
            return querySpec;
        }

        // Don't change QuerySpec if no tweaks are needed for data federation purposes.

        boolean offsetNotUsed = querySpec.resultSpec.offset == null || querySpec.resultSpec.offset <= 0;
        List<PropertySpec> orderingProperties = getOrderingPropertiesForAdditionalReturn(querySpec);
        if (offsetNotUsed && orderingProperties.isEmpty()) {
            return querySpec;
        }

        // else modify it for data federation needs

        QuerySpec clonedQuerySpec;
        try {
            clonedQuerySpec = querySpec.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            throw new IllegalStateException("Could not clone QuerySpec", cloneNotSupportedException);
        }

        // Each side must return rows from the very start, because the caller's offset is applied
        // again after the merge. For example, offset 20 with max 10 asks each side for 30 rows
        // from 0, and the merged, sorted rows are then cut to 20..29.
        if (!offsetNotUsed) {
            clonedQuerySpec.resultSpec.offset = 0;
            clonedQuerySpec.resultSpec.maxResultCount = federateMaxResultCount(querySpec.resultSpec);
        }

        if (!orderingProperties.isEmpty()) {
            // getLength gives 0 for a null array, so a query with no property specs still gets the
            // ordering properties.
            int originalPropCount = ArrayUtils.getLength(querySpec.resourceSpec.propertySpecs);
            PropertySpec[] propertySpecs =
                    new PropertySpec[orderingProperties.size() + originalPropCount];
            // Ordering properties come first and the original specs after. toArray nulls the slot
            // just past the list, and arraycopy then overwrites that slot.
            orderingProperties.toArray(propertySpecs);
            if (originalPropCount > 0) {
                System.arraycopy(
                        querySpec.resourceSpec.propertySpecs,
                        0,
                        propertySpecs,
                        orderingProperties.size(),
                        originalPropCount);
            }
            clonedQuerySpec.resourceSpec.propertySpecs = propertySpecs;
        }

        if (_logger.isTraceEnabled()) {
            _logger.trace("Modified query for federation purposes:\n  Original Query:{}\n  Modified Query:{}\n",
                    Utils.renderQuerySpec(querySpec),
                    Utils.renderQuerySpec(clonedQuerySpec));
        }
        return clonedQuerySpec;
    }

    /**
     * Finds the ordering properties that the query does not already return, one PropertySpec per
     * name, so that merged items carry values to sort on. The check compares names only and
     * ignores type and relation.
     */
    private static List<PropertySpec> getOrderingPropertiesForAdditionalReturn(QuerySpec querySpec) {
        if (querySpec.resultSpec.order == null
                || ArrayUtils.isEmpty(querySpec.resultSpec.order.orderingProperties)) {
            return Collections.emptyList();
        }

        List<PropertySpec> orderingProperties = new ArrayList<>();
        List<String> returnedProps = Utils.getPropertyNames(querySpec.resourceSpec.propertySpecs);
        for (OrderingPropertySpec spec : querySpec.resultSpec.order.orderingProperties) {
            // Ordering specs with no names add nothing.
            if (ArrayUtils.isEmpty(spec.propertyNames)) {
                continue;
            }
            for (String orderingPropName : spec.propertyNames) {
                if (!returnedProps.contains(orderingPropName)) {
                    PropertySpec isaPropertySpec = new PropertySpec();
                    isaPropertySpec.type = spec.type;
                    isaPropertySpec.propertyNames = new String[]{ orderingPropName };
                    isaPropertySpec.relation = spec.relation;

                    orderingProperties.add(isaPropertySpec);
                }
            }
        }
        return orderingProperties;
    }

    /**
     * Worked example: offset 20, max 10 gives 30. A null or non-positive max, or a missing offset,
     * is returned unchanged.
     */
    private static Integer federateMaxResultCount(ResultSpec resultSpec) {
        assert resultSpec != null;
        Integer maxResultCount = resultSpec.maxResultCount;
        Integer offset = resultSpec.offset;

        if (offset != null && offset > 0 && maxResultCount != null && maxResultCount > 0) {
            int newMaxResultCount = maxResultCount + offset;
            // The int sum wraps negative past Integer.MAX_VALUE, for example with offset 1 and max
            // Integer.MAX_VALUE.
            if (newMaxResultCount < 0) { // overflow
                return -1; // unrestricted count is probably acceptable in this (very bad) case
            }
            return newMaxResultCount;
        }
        // for no offset it does not matter
        // for negative/zero maxResultCount it does not matter
        return maxResultCount;
    }

    /**
     * Execution timings are taken from the _isa response only.
     */
    private static Response merge(RequestSpec spec, Response isaResponse, Response riseResponse) {
        assert isaResponse != null;
        assert riseResponse != null;

        Response mergedResponse = new Response();
        mergedResponse.executionTimeByDescription = isaResponse.executionTimeByDescription;
        mergedResponse.resultSet = merge(spec, isaResponse.resultSet, riseResponse.resultSet);

        if (_logger.isTraceEnabled()) {
            _logger.trace("Results from IS: \n{}",
                    Utils.renderResultSets(isaResponse.resultSet));
            _logger.trace("Results from RISE: \n{}",
                    Utils.renderResultSets(riseResponse.resultSet));
            _logger.trace("Merged results from IS and RISE: \n{}",
                    Utils.renderResultSets(mergedResponse.resultSet));
        }

        return mergedResponse;
    }

    /**
     * The caller's original query specs supply each resultSpec, so the real offset and count apply
     * to the merged rows. The casts require both adapters to return DynamicProviderResultSet
     * instances.
     */
    private static ResultSet[] merge(RequestSpec spec, ResultSet[] isaResultSets, ResultSet[] riseResultSets) {
        if (isaResultSets == null) {
            return riseResultSets;
        }
        if (riseResultSets == null) {
            return isaResultSets;
        }
        // else none of them is null
        assert isaResultSets != null;
        assert riseResultSets != null;
        assert isaResultSets.length == riseResultSets.length;

        // A slot where one side is null, such as a global-only query, is resolved by isEmpty in
        // the per-set merge.
        DynamicProviderResultSet[] mergedResultSets = new DynamicProviderResultSet[riseResultSets.length];
        for (int i = 0; i < riseResultSets.length; i++) {
            mergedResultSets[i] = merge(
                    spec.querySpec[i].resultSpec,
                    (DynamicProviderResultSet) isaResultSets[i],
                    (DynamicProviderResultSet) riseResultSets[i]);
        }
        return mergedResultSets;
    }

    private static DynamicProviderResultSet merge(
            ResultSpec resultSpec,
            DynamicProviderResultSet isaResultSet,
            DynamicProviderResultSet riseResultSet) {
        // A side with nothing to contribute is skipped, and the other result set is returned
        // without another sort; it is paged again when both sides were queried.
        if (isEmpty(isaResultSet)) {
            // A null _isa set means _isa was never asked, so _rise got the original query and its
            // set is returned unpaged. A non-null empty set means _rise got the rewritten query
            // and must be paged again.
            if (isaResultSet != null && riseResultSet != null) {
                ResultUtil.pageResult(riseResultSet, resultSpec);
            }
            return riseResultSet;
        }
        if (isEmpty(riseResultSet)) {
            // _isa always ran the rewritten query, so its set is paged with the original spec.
            ResultUtil.pageResult(isaResultSet, resultSpec);
            return isaResultSet;
        }

        // else both not null/empty
        DynamicProviderResultSet mergedResultSet = new DynamicProviderResultSet();
        // The merged set takes its query name from the _isa side.
        mergedResultSet.allowFallbackRequest = false;
        mergedResultSet.queryName = isaResultSet.queryName;
        mergedResultSet.totalMatchedObjectCount = mergeTotalMatchedObjectCount(
                isaResultSet.totalMatchedObjectCount,
                riseResultSet.totalMatchedObjectCount);
        mergedResultSet.items = mergeItems(isaResultSet.items, riseResultSet.items);
        mergedResultSet.facets = mergeFacets(isaResultSet.facets, riseResultSet.facets);
        mergedResultSet.error = mergeExceptions(isaResultSet.error, riseResultSet.error);

        // Sorting must come before paging; otherwise the page would be cut from rows that are
        // unordered across the two sides.
        ResultUtil.sortResult(mergedResultSet, resultSpec);
        ResultUtil.pageResult(mergedResultSet, resultSpec);

        // These flags record that the merged set is already sorted and paged.
        mergedResultSet.sorted = true;
        mergedResultSet.paged = true;

        return mergedResultSet;
    }

    /**
     * Returns null only when both counts are null; otherwise returns the sum of the counts that
     * are present.
     */
    private static Integer mergeTotalMatchedObjectCount(Integer isaTotalCount, Integer riseTotalCount) {
        if (isaTotalCount == null) {
            return riseTotalCount;
        }
        if (riseTotalCount == null) {
            return isaTotalCount;
        }
        assert isaTotalCount >= 0;
        assert riseTotalCount >= 0;
        return isaTotalCount + riseTotalCount;
    }

    /**
     * Plain concatenation with _isa items first; the final order comes from sortResult, and
     * duplicates are kept.
     */
    private static ResultItem[] mergeItems(ResultItem[] isaItems, ResultItem[] riseItems) {
        if (isaItems == null) {
            return riseItems;
        }
        if (riseItems == null) {
            return isaItems;
        }
        ResultItem[] resultItems = new ResultItem[isaItems.length + riseItems.length];
        int i = 0;
        for (ResultItem item : isaItems) {
            resultItems[i++] = item;
        }
        for (ResultItem item : riseItems) {
            resultItems[i++] = item;
        }
        return resultItems;
    }

    /**
     * Facet arrays are appended, not combined facet by facet.
     */
    private static FacetInfo[] mergeFacets(FacetInfo[] isaFacets, FacetInfo[] riseFacets) {
        if (isaFacets == null) {
            return riseFacets;
        }
        if (riseFacets == null) {
            return isaFacets;
        }
        FacetInfo[] resultFacets = new FacetInfo[isaFacets.length + riseFacets.length];
        int i = 0;
        for (FacetInfo info : isaFacets) {
            resultFacets[i++] = info;
        }
        for (FacetInfo info : riseFacets) {
            resultFacets[i++] = info;
        }
        return resultFacets;
    }

    /**
     * The _rise exception becomes the primary one, and the _isa exception is attached to it as
     * suppressed; this mutates the _rise exception object.
     */
    private static Exception mergeExceptions(Exception isaException, Exception riseException) {
        if (isaException == null) {
            return riseException;
        }
        if (riseException == null) {
            return isaException;
        }
        // else both not null
        riseException.addSuppressed(isaException);
        return riseException;
    }

    /**
     * A set that carries an error counts as non-empty, so the error is not dropped during the
     * merge.
     */
    private static boolean isEmpty(ResultSet resultSet) {
        if (resultSet == null) {
            return true;
        }
        if (resultSet.error != null) {
            return false;
        }
        if (resultSet.items != null && resultSet.items.length > 0) {
            return false;
        }
        if (resultSet.facets != null && resultSet.facets.length > 0) {
            return false;
        }
        if (resultSet.totalMatchedObjectCount != null) {
            // even totalMatchedObjectCount == 0 makes the result set non-empty
            return false;
        }
        return true;
    }

    /**
     * Both the constraint's direct type names and all the type names nested in it must be global
     * resources.
     */
    private boolean traverseOnlyThroughGlobalResources(QuerySpec querySpec) {
        assert querySpec != null;

        Constraint constraint = querySpec.resourceSpec.constraint;
        String[] typeNames = Utils.getTypeNamesFromConstraint(constraint);
        if (!containOnlyGlobalResources(typeNames)) {
            return false;
        }

        typeNames = Utils.getAllTypeNamesFromConstraint(constraint);
        if (!containOnlyGlobalResources(typeNames)) {
            return false;
        }
        return true;
    }

    private boolean containOnlyGlobalResources(String[] typeNames) {
        // No type names means not global-only, so such a query is sent to both adapters.
        if (ArrayUtils.isEmpty(typeNames)) {
            return false;
        }

        for (String typeName : typeNames) {
            if (!_metadataDirectory.getTypeDescriptor(typeName).isGlobalResource()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compacts out null queries, calls the adapter, and puts the results back at their original
     * indices. For example, [A, null, B] sends [A, B] with indices [0, 2], and slot 1 stays null.
     * A returned array shorter than the query count leaves the trailing slots null.
     */
    private static Response getData(DynamicProviderAdapter adapter, RequestSpec spec)
            throws Exception {
        QuerySpec[] nonEmptyQuerySpecs = new QuerySpec[spec.querySpec.length];
        int[] nonEmptyResultIndices = new int[spec.querySpec.length];
        int nonEmptyCount = 0;
        for (int i = 0; i < spec.querySpec.length; i++) {
            QuerySpec querySpec = spec.querySpec[i];
            if (querySpec != null) {
                nonEmptyQuerySpecs[nonEmptyCount] = querySpec;
                nonEmptyResultIndices[nonEmptyCount] = i;
                nonEmptyCount++;
            }
        }
        RequestSpec request = new RequestSpec();
        request.enableProfiling = spec.enableProfiling;
        request.querySpec = Arrays.copyOf(nonEmptyQuerySpecs, nonEmptyCount);

        Response nonEmptyQueryResponse = adapter.getData(request);
        ResultSet[] nonEmptyResultSets = nonEmptyQueryResponse.resultSet;
        ResultSet[] resultSets = new ResultSet[spec.querySpec.length];
        for (int i = 0; i < nonEmptyResultSets.length; i++) {
            resultSets[nonEmptyResultIndices[i]] = nonEmptyResultSets[i];
        }

        Response response = new Response();
        response.executionTimeByDescription = nonEmptyQueryResponse.executionTimeByDescription;
        response.resultSet = resultSets;

        return response;
    }

    /**
     * Only enableProfiling is carried over from the original request; the query array is used as
     * given, nulls included.
     */
    private static RequestSpec requestWithQueries(RequestSpec request, QuerySpec[] querySpecs) {
        assert request != null;
        assert querySpecs != null;

        RequestSpec result = new RequestSpec();
        result.enableProfiling = request.enableProfiling;
        result.querySpec = querySpecs;
        return result;
    }

    /**
     * Pairs the two per-adapter requests, which share the same query count.
     */
    private static final class MixedFederationRequest {
        final RequestSpec isaRequest;
        final RequestSpec riseRequest;

        MixedFederationRequest(RequestSpec isaRequest, RequestSpec riseRequest) {
            assert isaRequest != null;
            assert riseRequest != null;
            this.isaRequest = isaRequest;
            this.riseRequest = riseRequest;
        }
    }
}
