/*
 * Runs a search by reshaping the caller's query and response specs for the query service's
 * version, generating an XQuery string from them and sending it. The query goes out with a context
 * naming the one vCenter service the constraint points at, when that can be worked out. The
 * returned streams are then turned into a ResultSet. The version-matched generator, transformer
 * and result processor all come from one factory built in the constructor from the extension
 * registry. Each search times three phases (generation, running, result processing) and disposes
 * the query result in a finally block. Update events received here are relayed to registered
 * listeners from a snapshot of the list taken under a lock.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.search.CompositeConstraint;
import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.ConstraintConjoiner;
import com.vmware.vise.search.ConstraintFactory;
import com.vmware.vise.search.Match;
import com.vmware.vise.search.ObjectIdentityConstraint;
import com.vmware.vise.search.PropertyUnmarshaller;
import com.vmware.vise.search.QueryExecutionDetails;
import com.vmware.vise.search.QuerySpec;
import com.vmware.vise.search.RelationalConstraint;
import com.vmware.vise.search.ResponseSpec;
import com.vmware.vise.search.ResultSet;
import com.vmware.vise.search.SearchService;
import com.vmware.vise.search.ValueEx;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.transport.QueryService;
import com.vmware.vise.search.transport.QueryServiceDisposedException;
import com.vmware.vise.search.transport.QueryServiceException;
import com.vmware.vise.search.transport.QueryServiceResult;
import com.vmware.vise.search.util.Config;
import com.vmware.vise.search.util.EventArgs;
import com.vmware.vise.search.util.EventListener;
import com.vmware.vise.search.util.QueryGenerator;
import com.vmware.vise.util.Directory;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.profiling.ExecutionProfiler;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vapi.ResourceModelTypeProvider;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceDirectory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Main entry point of the Search API. */
final class SearchServiceImpl
        implements SearchService, EventListener<EventArgs> {

    private static final Log _logger = LogFactory.getLog(SearchServiceImpl.class);

    /**
     * Shared result with no matches, no error and no services, flagged as sorted and paged. It is
     * returned when the query service returns null or has already been disposed.
     */
    private static final ResultSet EMPTY_RESULT = createEmptyResult();

    private static final String SEARCH_SERVICE_LABEL_PREFIX = "searchService.";

    /**
     * Listeners to be told of updates; every read or change in this class happens while holding
     * _syncObject.
     */
    private final ArrayList<EventListener<EventArgs>> _listeners =
            new ArrayList<EventListener<EventArgs>>();

    private final Object _syncObject = new Object();

    private final MetadataDirectory _metadataDirectory;

    private final ConstraintFactory _constraintFactory;

    private final QueryProcessorFactory _queryProcessorFactory;

    private final ResourceModelTypeProvider _resourceModelTypeProvider;

    /** @exclude */
    private final Directory<PropertyUnmarshaller> _unmarshallerDirectory;

    private final VcServiceDirectory _vcServiceDirectory;

    /**
     * Initialize a new instance of the class
     *
     * @param registry the extension registry holding the data model backing the query terms
     * @exclude
     */
    SearchServiceImpl(
            SearchServiceExtensionRegistryInternal registry,
            VcServiceDirectory vcServiceDirectory,
            ResourceModelTypeProvider resourceModelTypeProvider) {

        // Only the registry is checked for null; the directory and type provider are stored as
        // given.
        ValidationUtil.paramsNotNull(registry);

        _metadataDirectory = registry.getMetadataDirectory();
        _constraintFactory = new ConstraintFactoryImpl();
        _unmarshallerDirectory = registry.getUnmarshallerDirectory();
        _vcServiceDirectory = vcServiceDirectory;
        _resourceModelTypeProvider = resourceModelTypeProvider;
        // The factory gets the same constraint factory instance that getConstraintFactory hands
        // out.
        _queryProcessorFactory =
                new QueryProcessorFactory(registry, _constraintFactory);
    }

    @Override
    public MetadataDirectory getMetadataDirectory() {
        return _metadataDirectory;
    }

    @Override
    public ConstraintFactory getConstraintFactory() {
        return _constraintFactory;
    }

    @Override
    public QueryGenerator getQueryGenerator() {

        // Asks for a generator with a null service version, whereas search asks for the one
        // matching the query service's version.
        return _queryProcessorFactory.createGenerator(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet search(QueryService queryService, QuerySpec querySpec, ResponseSpec responseSpec) throws QueryServiceException, InterruptedException {

        // responseSpec is not checked here and is passed on to the transformer as given.
        ValidationUtil.paramsNotNull(queryService, querySpec);

        QueryGenerator queryGenerator = _queryProcessorFactory.createGenerator(queryService.getServiceVersion());

        // The transformer and generator are keyed on the same service version, so the generator
        // receives specs shaped for it.
        QueryTransformer queryTransformer = _queryProcessorFactory.createTransformer(queryService.getServiceVersion());

        ExecutionProfiler ep = SessionUtil.getExecutionProfiler();
        // Timer labels are prefix, query name and phase; a query named "vms" gives
        // "searchService.vms.xqueryGeneration".
        Object timerToBeDisposed = ep.startTimer(SEARCH_SERVICE_LABEL_PREFIX + querySpec.name + ".xqueryGeneration");

        QueryRequest modifiedRequest;
        String xquery;
        try {

            // Transformation happens before validation and generation; both then work on the
            // transformed specs, while validation logs the original ones.
            modifiedRequest = getModifiedQuery(queryTransformer, querySpec, responseSpec);
            validatedQuery(modifiedRequest, querySpec, responseSpec);
            xquery = queryGenerator.generate(modifiedRequest.querySpec, modifiedRequest.responseSpec);

        } finally {
            ep.stopTimer(timerToBeDisposed);
        }

        QueryServiceResult queryResult = null;
        try {
            // The context is built from the original constraint, not the transformed one.
            QueryContext queryContext = buildQueryContext(querySpec);

            timerToBeDisposed = ep.startTimer(SEARCH_SERVICE_LABEL_PREFIX + querySpec.name + ".runQuery");

            // The options sent are those of the transformed spec, not the caller's.
            queryResult = queryService.query(xquery, modifiedRequest.querySpec.options, queryContext);

            ep.stopTimer(timerToBeDisposed);
            // Nulling the reference records that no timer is running when the finally block runs.
            timerToBeDisposed = null;

            if (queryResult == null) {
                // The finally block still runs, but with queryResult null there is nothing to
                // dispose.
                return EMPTY_RESULT;
            }

            timerToBeDisposed = ep.startTimer(SEARCH_SERVICE_LABEL_PREFIX + querySpec.name + ".processResults");

            // Combines the registry's unmarshallers with the one supplied by this result and the
            // resource model type provider, for this response only.
            ResponseSpecificUnmarshallerDirectory filteredDeserializerContainer = new ResponseSpecificUnmarshallerDirectory(
                    _unmarshallerDirectory, queryResult.getUnmarshaller(), _resourceModelTypeProvider);

            ResultSetProcessor resultSetDeserializer = _queryProcessorFactory.createResultSetProcessor(queryService.getServiceVersion(),
                            filteredDeserializerContainer,
                            modifiedRequest);

            Collection resultStreams = queryResult.getResponseStreams();
            QueryExecutionDetails details = queryResult.getQueryExecutionDetails();

            // Queried services come from the execution details when present, otherwise null is
            // passed.
            ValueEx<ResultSet> resultEx = resultSetDeserializer.getResultSet(
                        resultStreams, details != null ? details.getQueriedServices() : null);

            ResultSet deserializedResult = resultEx.getValue();

            // log result parsing errors
            Exception errorInDeserialization = deserializedResult.getError();
            // A deserialization error is only logged, along with the XQuery and options; the
            // result carrying it is still returned to the caller.
            if (errorInDeserialization != null) {
                String optionsDump = SpecUtil.toString(querySpec.options);
                String errorLogMsg = String.format("Error de-serializing result for query: %1$s\n%2$s\n", xquery, optionsDump);
                _logger.error(errorLogMsg, errorInDeserialization);
            }

            // Internal errors gathered by ValueEx are logged with the original specs and not
            // rethrown.
            logMessageAboutInternalErrors(querySpec, responseSpec, resultEx.getExceptions());

            // no longer needed
            ep.stopTimer(timerToBeDisposed);
            timerToBeDisposed = null;

            return deserializedResult;
        } catch (QueryServiceDisposedException exception) {

            // A disposed service yields the empty result and a warning; any other
            // QueryServiceException propagates to the caller.
            _logger.warn("Query service already logged-out or disposed. Cannot run query.");
            return EMPTY_RESULT;
        } finally {
            // Stopping the timer is guarded so a failure there neither masks an exception from the
            // try block nor skips disposing the result.
            try {
                ep.stopTimer(timerToBeDisposed);
            } catch (Exception exception) {
                _logger.error("Failed to stop timer '" + timerToBeDisposed + "'", exception);
            }

            if (queryResult != null) {
                // Disposal happens only after the ResultSet has been built from the response
                // streams.
                queryResult.dispose();
            }
        }
    }

    private QueryRequest getModifiedQuery(QueryTransformer queryTransformer, QuerySpec qs, ResponseSpec rs) {

        QueryRequest input = new QueryRequest(qs, rs);

        // Wraps both specs in one request and returns the data of the transformer's output.
        return queryTransformer.transform(input).getData();
    }

    /**
     * Only warns and never rejects a query. It applies only when the transformed constraint is a
     * ConstraintInternal. A nested count equal to the configured maximum passes silently; one more
     * triggers the warning.
     */
    private void validatedQuery(QueryRequest modified, QuerySpec originalQuery, ResponseSpec originalResponse) {

        if (modified.querySpec != null && modified.querySpec.constraint != null && modified.querySpec.constraint instanceof ConstraintInternal) {
            ConstraintInternal constraint = (ConstraintInternal) modified.querySpec.constraint;

            int numberOfNestedConstraints = constraint.getNumberOfNestedConstraints();

            if (numberOfNestedConstraints > Config.MAXIMUM_NUMBER_OF_NESTED_CONSTRAINTS_PER_QUERY) {
                String warnMessage = "The query contains too many nested constraints: "
                        + numberOfNestedConstraints + ". " + "Recommended maximum: "
                        + Config.MAXIMUM_NUMBER_OF_NESTED_CONSTRAINTS_PER_QUERY + ". "
                        + "Query will be allowed to execute but it is recommended to generate "
                        + "queries that are within the limits.";


                // The guard avoids building the spec dumps when warnings are off.
                if (_logger.isWarnEnabled()) {
                    _logger.warn(warnMessage + "\n" + SpecUtil.toString(originalQuery) + "\n" +
                            SpecUtil.toString(originalResponse));
                }
            }
        }
    }

    private QueryContext buildQueryContext(QuerySpec querySpec) {
        // The assertion only fires when assertions are enabled; otherwise a null spec fails on the
        // field access below.
        assert (querySpec != null);

        // Null when no single service can be determined; the context is then built with null.
        VcService constrainedVcService = getConstrainedVcService(querySpec.constraint);

        return new QueryContext(constrainedVcService);
    }

    private void logMessageAboutInternalErrors(QuerySpec originalQuery, ResponseSpec originalResponse, Collection<? extends Exception> internalErrors) {
        if (internalErrors != null && internalErrors.size() > 0) {
            _logger.error("Internal errors occurred while processing query:\n"
                    + SpecUtil.toString(originalQuery) + "\n" +
                    SpecUtil.toString(originalResponse));
        }
    }


    /**
     * Returns the Server Guid component of the Object Id of the provided object.
     * @param target The object whose server guid to retrieve. Could be null.
     * @return The server guid if the object was not null and had an Object Id.
     * Otherwise returns null.
     */
    private static String getServerGuid(Object target) {

        // Guards the null case before asking QueryUtil for the reference's server guid.
        return target == null ? null : QueryUtil.getReferenceServerGuid(target);
    }

    /**
     * Returns the VcService that the object belongs to.
     *
     * If the object is null, then returns null.
     *
     * @param target The object to get the VcService for.
     * @return The found VcService. Or null.
     */
    private VcService getVcService(Object target) {

        if (target == null) {
            return null;
        }

        String serverGuid = getServerGuid(target);

        if (serverGuid == null) {
            return null;
        }

        Set<String> vcGuids = _vcServiceDirectory
                .findVcGuidsByServiceGuid(serverGuid);

        // A server guid must map to exactly one vCenter guid. With zero or several matches the
        // target is ambiguous and null is returned.
        if (vcGuids == null || vcGuids.size() != 1) {
            return null;
        }

        String actualVcGuid = vcGuids.iterator().next();

        // Looks the service up by the chosen vCenter guid through the session utility.
        return VimSessionUtil.getService(actualVcGuid);
    }

    /**
     * Returns the VcService that the queried objects belongs to.
     *
     * If any part of the VcService can't be determined then <code>null</code>
     * will be returned.
     *
     * @param constraint The constraint by which the objects are queried.
     * @return The found VcService. Or null.
     */
    private VcService getConstrainedVcService(Constraint constraint) {

        // Property constraints name no object, so they fix no service.
        if (constraint instanceof PropertyConstraint) {
            return null;
        } else if (constraint instanceof ObjectIdentityConstraint) {

            ObjectIdentityConstraint objectIdentityConstraint = (ObjectIdentityConstraint) constraint;

            return getVcService(objectIdentityConstraint.getTarget());
        } else if (constraint instanceof RelationalConstraint) {

            RelationalConstraint relationalConstraint = (RelationalConstraint) constraint;
            // A relational constraint is resolved through its nested constraint, recursively.
            return getConstrainedVcService(relationalConstraint.getNestedConstraint());

        } else if (constraint instanceof CompositeConstraint) {

            CompositeConstraint compositeConstraint = (CompositeConstraint) constraint;

           return getConstrainedVcServiceFromCompositeConstraint(compositeConstraint);
        }
        // Any other constraint type, or null, resolves to no service.
        return null;
    }

    /**
     * Returns the VcService that the queried objects belongs to.
     *
     * The composite constraint is valid only if has at least one nested constraint.
     * If any part of the VcService can't be determined then <code>null</code>
     * will be returned.
     *
     * @param compositeConstraint The compositeConstraint by which the objects are queried.
     * @return The found VcService. Or null.
     */
    private VcService getConstrainedVcServiceFromCompositeConstraint(CompositeConstraint compositeConstraint) {

        assert(compositeConstraint != null);

        Constraint[] nestedConstraints = compositeConstraint.getNestedConstraints();

        // An empty or absent list of nested constraints gives null.
        if (nestedConstraints == null || nestedConstraints.length == 0) {

            return null;
        }

        ConstraintConjoiner conjoiner = compositeConstraint.getConjoiner();

        VcService firstVcService = null;

        // For EXCEPT only the first nested constraint decides the service; the rest are ignored.
        if (conjoiner == ConstraintConjoiner.EXCEPT) {
            // consider the first one
            return getConstrainedVcService(nestedConstraints[0]);
        }

        // Example for OR: [vc1, vc1] returns vc1, [vc1, vc2] returns null and [vc1, unresolved]
        // returns null. Example for AND: [unresolved, vc2] returns vc2.
        for (Constraint nested : nestedConstraints) {

            VcService nestedVcService = getConstrainedVcService(nested);

            if (nestedVcService == null) {
                // the nested cannot be resolved at the moment
                if (conjoiner == ConstraintConjoiner.OR) {
                    // it could reference another system
                    return null;
                }

                // for AND it does not matter
                continue;

            }

            // AND returns the first nested constraint that resolves, skipping unresolved ones
            // before it.
            if (conjoiner == ConstraintConjoiner.AND) {
                // could be enough to take this one
                return nestedVcService;
            }

            if (firstVcService == null) {
                firstVcService = nestedVcService;
            } else {
                // Services are compared with equals; any mismatch means several systems are
                // involved and none is chosen.
                if (!firstVcService.equals(nestedVcService)) {
                    // mixed systems
                    return null;
                }
            }
        }

        // Reached with a service only if every nested constraint resolved to an equal one; an AND
        // list where none resolves ends here with null.
        return firstVcService;
    }

    @Override
    public void update(Object sender, EventArgs args) {
        // Incoming updates are not inspected; each one is forwarded to this service's own
        // listeners.
        notifyListeners();
    }

    @Override
    public void registerListener(EventListener<EventArgs> listener) {
        synchronized (_syncObject) {
            // Duplicates are not checked, so a listener added twice is notified twice.
            _listeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(EventListener<EventArgs> listener) {
        synchronized (_syncObject) {
            // Removes one occurrence, if present.
            _listeners.remove(listener);
        }
    }

    @Override
    public void notifyListeners() {
        // Copies the list under the lock so callbacks run outside it. Listeners may register or
        // unregister during a callback without disturbing this loop.
        ArrayList<EventListener<EventArgs>> listeners =
                new ArrayList<EventListener<EventArgs>>();

        synchronized (_syncObject) {
            listeners.addAll(_listeners);
        }

        for (EventListener<EventArgs> l : listeners) {
            // Each listener receives this service as sender and the shared empty event args.
            l.update(this, EventArgs.empty);
        }
    }

    private static ResultSet createEmptyResult() {
        // Anonymous read-only result backing EMPTY_RESULT; each call returns an empty immutable
        // collection or a constant.
        return new ResultSet() {

            @Override
            public List<Match> getMatches() {
                return Collections.emptyList();
            }

            @Override
            public List<FacetInfo> getFacetInfos() {
                return Collections.emptyList();
            }

            @Override
            public int getMatchCount() {
                return 0;
            }

            @Override
            public Exception getError() {
                return null;
            }

            @Override
            public Set<String> getQueriedServices() {
                return Collections.emptySet();
            }

            @Override
            public Set<String> getIncludedServices() {
                return Collections.emptySet();
            }

            @Override
            public boolean getSorted() {
                return true;
            }

            @Override
            public boolean getPaged() {
                return true;
            }
        };
    }
}
