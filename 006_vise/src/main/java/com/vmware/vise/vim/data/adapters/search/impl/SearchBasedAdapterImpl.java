package com.vmware.vise.vim.data.adapters.search.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DynamicProviderAdapter;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.metadata.MetadataServiceRegistry;
import com.vmware.vise.metadata.RelationshipDescriptor;
import com.vmware.vise.search.SearchService;
import com.vmware.vise.search.metadata.DescriptorSource;
import com.vmware.vise.search.metadata.MetadataEvent;
import com.vmware.vise.search.metadata.MetadataListener;
import com.vmware.vise.search.metadata.PropertyDescriptor;
import com.vmware.vise.search.metadata.RelationDescriptor;
import com.vmware.vise.search.metadata.SearchServiceMessageLocalizer;
import com.vmware.vise.search.metadata.TypeDescriptor;
import com.vmware.vise.search.transport.QueryServiceIndex;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.i18n.MessageLocalizer;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.data.adapters.common.SearchMetadataQueryCriteria;
import com.vmware.vise.vim.data.adapters.search.QueryRequest;
import com.vmware.vise.vim.data.adapters.search.QueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link DynamicProviderAdapter}, which delegates to
 * {@link SearchService}.
 */
public final class SearchBasedAdapterImpl implements DynamicProviderAdapter {

   private static final Log _logger = LogFactory.getLog(SearchBasedAdapterImpl.class);

   private final SearchService _searchService;
   private final MetadataServiceRegistry _metadataRegistry;

   private final QueryExecutor _queryExecutor;
   private final QueryRequestTransformer _queryRequestTransformer;
   private final QueryResultTransformer _queryResultTransformer;

   private final SearchMetadataQueryCriteria _searchMetadataQueryCriteria;

   /**
    * Creates the adapter and registers the meta-data of the search service.
    * 
    * @param metadataRegistry the meta-data registry
    * @param searchService the search service
    * @param queryServiceIndex the index of available QueryService instances
    * @param objectReferenceService the ObjectReferenceService instance
    * @param defaultProviderId the id of the default data service provider
    * @param executor the executor used by the query executor
    * @param validateLogin whether the query executor validates the login
    * @param searchMetadataQueryCriteria criteria used to skip queries of
    *           unsupported types
    */
   public SearchBasedAdapterImpl(MetadataServiceRegistry metadataRegistry,
         SearchService searchService, QueryServiceIndex queryServiceIndex,
         ObjectReferenceService objectReferenceService, String defaultProviderId,
         ExecutorService executor, boolean validateLogin,
         SearchMetadataQueryCriteria searchMetadataQueryCriteria) {

      ValidationUtil.paramsNotNull(metadataRegistry, searchService, queryServiceIndex,
            defaultProviderId, executor, searchMetadataQueryCriteria);

      this._metadataRegistry = metadataRegistry;
      this._searchService = searchService;

      // The executor gets the same search service that supplies the metadata below, so queries and
      // registered metadata come from one source.
      this._queryExecutor = new QueryExecutor(_searchService, executor, queryServiceIndex);
      this._queryExecutor.setValidateLogin(validateLogin);

      this._queryRequestTransformer =
            new QueryRequestTransformer(_searchService, objectReferenceService);
      this._queryRequestTransformer.setDefaultProviderId(defaultProviderId);
      this._queryResultTransformer = new QueryResultTransformer();

      this._searchMetadataQueryCriteria = searchMetadataQueryCriteria;

      // Casting through List<?> narrows the element type without a compile error; the cast is
      // unchecked, so an element of another type fails only when the loop reaches it.
      List<DescriptorSource> descriptorSources = (List<DescriptorSource>) (List<?>) searchService
            .getMetadataDirectory().getDescriptorSources();
      // Sources that exist now are registered here; sources added later arrive through the
      // listener below.
      for (DescriptorSource provider : descriptorSources) {
         registerMetadata(provider);
      }

      // meta-data sources added later are registered as well
      MetadataListener listener = new MetadataListener() {
         public void handleEvent(MetadataEvent event) {
            // Runs on whatever thread fires the metadata event, not necessarily the constructing
            // thread.
            registerMetadata(event.getDescriptorSource());
         }
      };
      _searchService.getMetadataDirectory().addListener(listener);
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vise.data.query.DynamicProviderAdapter#getData(com.vmware.vise
    * .data.query.RequestSpec)
    */
   @Override
   public Response getData(final RequestSpec request) {
      ValidationUtil.paramsNotNull(request);
      LinkedVcGroupRegistry linkedVcGroupRegistry = VimSessionUtil.getLinkedVcGroupRegistry();
      Response resultResponse = new Response();
      // Without a linked VC group registry in the session the result array is empty, not one entry
      // per query spec as on every other path.
      if (linkedVcGroupRegistry == null) {
         resultResponse.resultSet = new DynamicProviderResultSet[0];
         return resultResponse;
      }
      QuerySpec[] queries = request.querySpec;

      if (ArrayUtil.isNullOrEmpty(queries)) {
         resultResponse.resultSet = new DynamicProviderResultSet[0];
         return resultResponse;
      }
      // Never throws for a bad spec; each spec either gets a QueryRequest or a recorded error.
      QueryBatch queryBatch = toQueryBatch(queries);

      // Stays null on the early returns; createResult then fills every position with an error or
      // an empty result.
      QueryResult[] queryResults = null;

      Collection<QueryRequest> requests = queryBatch.queries.values();
      // Every spec failed to transform, so the response holds only error results.
      if (requests.isEmpty()) {
         DynamicProviderResultSet[] results = createResult(queryResults, queries, queryBatch);
         resultResponse.resultSet = results;
         return resultResponse;
      }

      // unsupported types are filtered
      Collection<QueryRequest> resultRequests = removeUnsupportedQuerySpecs(requests);
      if (resultRequests.isEmpty()) {
         DynamicProviderResultSet[] results = createResult(queryResults, queries, queryBatch);
         resultResponse.resultSet = results;
         return resultResponse;
      }

      QueryRequest[] queryRequests =
            resultRequests.toArray(new QueryRequest[resultRequests.size()]);
      queryResults = _queryExecutor.execute(queryRequests);

      // The returned array always has queries.length entries, in the order of queries.
      DynamicProviderResultSet[] results = createResult(queryResults, queries, queryBatch);
      resultResponse.resultSet = results;
      return resultResponse;
   }

   /*
    * Actually registers the metadata context for this source of metadata
    * descriptors.
    */
   private void registerMetadata(DescriptorSource metadataDescriptorSource) {
      ValidationUtil.paramsNotNull(metadataDescriptorSource);
      ClassLoader classLoader = metadataDescriptorSource.getResourceClassLoader();

      // One localizer, built from the source's own class loader and bundle, serves its types,
      // properties and relationships.
      MessageLocalizer messageLocalizer = new SearchServiceMessageLocalizer(classLoader,
            metadataDescriptorSource.getResourceBundleName());

      _logger.info("Registering types meta-data...");
      List<TypeDescriptor> svcTypeDescriptorList = metadataDescriptorSource.getTypes();
      this.registerTypes(svcTypeDescriptorList, messageLocalizer);
      _logger.info("Types meta-data have been registered.");

      _logger.info("Registering properties meta-data...");
      List<PropertyDescriptor> svcPropertyDescriptorList = metadataDescriptorSource.getProperties();
      this.registerProperties(svcPropertyDescriptorList, messageLocalizer);
      _logger.info("Properties meta-data have been registered.");

      _logger.info("Registering relationships meta-data...");
      List<RelationDescriptor> svcRelationDescriptorList = metadataDescriptorSource
            .getTypeRelationships();
      this.registerRelationships(svcRelationDescriptorList, messageLocalizer);
      _logger.info("Relationships meta-data have been registered.");
   }

   /*
    * Transforms type descriptors to the meta-data service model and registers
    * them in the meta-data registry.
    */
   private void registerTypes(List<TypeDescriptor> descriptors, MessageLocalizer localizer) {
      // These asserts run only with assertions enabled; otherwise a null element goes straight to
      // DescriptorTransformer.
      assert descriptors != null;
      assert !descriptors.contains(null);
      assert localizer != null;

      // The array has exactly one slot per descriptor, filled in list order.
      com.vmware.vise.metadata.TypeDescriptor[] metadataTypeDescriptors =
            new com.vmware.vise.metadata.TypeDescriptor[descriptors.size()];
      int index = 0;
      for (TypeDescriptor typeDescriptor : descriptors) {
         com.vmware.vise.metadata.TypeDescriptor aTypeDescriptor =
               DescriptorTransformer.getTypeDescriptor(typeDescriptor);
         metadataTypeDescriptors[index++] = aTypeDescriptor;
      }
      _metadataRegistry.registerTypeMetadata(metadataTypeDescriptors, localizer);

   }

   /*
    * Transforms relation descriptors to the meta-data service model and
    * registers them in the meta-data registry.
    */
   private void registerRelationships(List<RelationDescriptor> descriptors,
         MessageLocalizer localizer) {
      assert descriptors != null;
      assert !descriptors.contains(null);

      RelationshipDescriptor[] relationshipDescriptors =
            new RelationshipDescriptor[descriptors.size()];
      int index = 0;

      for (RelationDescriptor relationDescriptor : descriptors) {
         // Relationship transformation also reads the metadata directory, unlike types and
         // properties.
         RelationshipDescriptor aRelationshipDescriptor =
               DescriptorTransformer.getRelationshipDescriptor(relationDescriptor,
                     _searchService.getMetadataDirectory());
         relationshipDescriptors[index++] = aRelationshipDescriptor;
      }
      _metadataRegistry.registerRelationshipMetadata(relationshipDescriptors, localizer);
   }

   /*
    * Transforms property descriptors to the meta-data service model and
    * registers them in the meta-data registry.
    */
   private void registerProperties(List<PropertyDescriptor> descriptors,
         MessageLocalizer localizer) {

      assert descriptors != null;
      assert !descriptors.contains(null);
      com.vmware.vise.metadata.PropertyDescriptor[] metadataPropertyDescriptors =
            new com.vmware.vise.metadata.PropertyDescriptor[descriptors.size()];
      int index = 0;

      for (PropertyDescriptor propertyDescriptor : descriptors) {
         com.vmware.vise.metadata.PropertyDescriptor aPropertyDescriptor =
               DescriptorTransformer.getPropertyDescriptor(propertyDescriptor);
         metadataPropertyDescriptors[index++] = aPropertyDescriptor;
      }
      _metadataRegistry.registerPropertyMetadata(metadataPropertyDescriptors, localizer);
   }

   /*
    * Transforms the array of QuerySpecs to the internal model of search
    * QueryRequests.
    */
   private QueryBatch toQueryBatch(QuerySpec[] querySpecs) {
      // Catching every Exception per spec keeps one bad spec from failing the whole request.
      QueryBatch batch = new QueryBatch();

      // Keys are spec instances, so two equal but distinct specs stay separate; the same instance
      // given twice maps once and both positions share its result.
      for (QuerySpec querySpec : querySpecs) {
         try {
            QueryRequest queryRequest = _queryRequestTransformer.toQueryRequest(querySpec);
            batch.queries.put(querySpec, queryRequest);
         } catch (Exception ex) {
            batch.errorsByInvalidQuery.put(querySpec, ex);
         }
      }

      return batch;
   }

   /*
    * Transforms the array of low-level query results to the data service
    * API and rearranges them so that they are in the same order as the
    * originally provided array of QuerySpecs. When the actual query request is
    * missing from the result set, a sentinel result is inserted at the expected
    * index.
    */
   private DynamicProviderResultSet[] createResult(QueryResult[] queryResults,
         QuerySpec[] originalQueries, QueryBatch queryBatch) {
      // Keyed by identity: a result is found later only if queryResult.request.getDsQuerySpec()
      // returns the very instance from originalQueries, otherwise that position gets an empty
      // result.
      Map<QuerySpec, DynamicProviderResultSet> results =
            new IdentityHashMap<QuerySpec, DynamicProviderResultSet>(originalQueries.length);

      // Null or empty results happen on the early paths of getData; only errors and empty results
      // are produced then.
      if (!ArrayUtil.isNullOrEmpty(queryResults)) {
         for (QueryResult queryResult : queryResults) {
            QuerySpec originalQuerySpec = queryResult.request.getDsQuerySpec();
            DynamicProviderResultSet transformedResultSet =
                  _queryResultTransformer.toResultSet(queryResult);

            // Adjusts transformedResultSet in place; the result is not replaced.
            AtTypePropertyResultTransformerUtil.transform(originalQuerySpec,
                  transformedResultSet);

            boolean untypedProperties = hasUntypedPropertySpecs(originalQuerySpec);
            if (untypedProperties) {
               String querySpecText =
                     com.vmware.vise.data.query.impl.Utils.renderQuerySpec(originalQuerySpec);
               _logger.debug("The properties requested with this query are not indicated by "
                     + "type and its absence can lead to serious performance issues."
                     + " To avoid this message, please typify the query.\n" + querySpecText);

               // Lets the caller issue a fallback request for properties the typed query could not
               // resolve.
               transformedResultSet.allowFallbackRequest = true;
            }

            results.put(originalQuerySpec, transformedResultSet);
         }
      }

      // Errors are put after executed results, so for the same spec instance the error result
      // wins.
      addErrorResults(results, queryBatch);
      return orderResultsPerRequest(results, originalQueries);
   }

   /*
    * Checks if some of the property specs specified in a QuerySpec objects is
    * without a "type" attribute and returns true, if such a property is found.
    */
   private boolean hasUntypedPropertySpecs(QuerySpec originalQuerySpec) {
      // resourceSpec must be non-null; only the constraint may be missing.
      Constraint constraint = originalQuerySpec.resourceSpec.constraint;

      String type = null;
      if (constraint != null) {
         type = constraint.targetType;
      }

      // A target type on the constraint counts as typing all properties, so only queries without
      // one are inspected.
      if (StringUtils.isEmpty(type)) {
         PropertySpec[] propertySpecs = originalQuerySpec.resourceSpec.propertySpecs;

         if (ArrayUtil.isNullOrEmpty(propertySpecs)) {
            return false;
         } else {
            boolean hasUntypedPropertySpecs = false;

            for (PropertySpec currentSpec : propertySpecs) {
               // null property specs are skipped
               if ((currentSpec != null) && StringUtils.isEmpty(currentSpec.type)) {
                  hasUntypedPropertySpecs = true;
                  break;
               }
            }

            return hasUntypedPropertySpecs;
         }
      }
      return false;

   }

   /**
    * Maps the input errorsByInvalidQuery into results and adds them into
    * results.
    */
   private static void addErrorResults(Map<QuerySpec, DynamicProviderResultSet> results,
         QueryBatch queryBatch) {
      for (QuerySpec querySpec : queryBatch.errorsByInvalidQuery.keySet()) {
         Exception error = queryBatch.errorsByInvalidQuery.get(querySpec);
         // A null spec name becomes an empty string in the created result set.
         DynamicProviderResultSet r = Utils.newDynamicProviderResultSet(querySpec.name, error);
         results.put(querySpec, r);
      }
   }

   /**
    * Orders the results as the original queries. If results does not have a
    * result for a querySpec, a sentinel result is added.
    */
   private static DynamicProviderResultSet[] orderResultsPerRequest(
         Map<QuerySpec, DynamicProviderResultSet> results, QuerySpec[] originalQueries) {
      // One slot per original query; a spec with neither a result nor an error gets an empty
      // result with no items.
      DynamicProviderResultSet[] reorderedResults =
            new DynamicProviderResultSet[originalQueries.length];

      int resultIndex = 0;
      for (QuerySpec curQuery : originalQueries) {
         DynamicProviderResultSet curResult = results.get(curQuery);
         if (curResult == null) {
            curResult = Utils.newDynamicProviderResultSet(curQuery.name, null);
         }
         reorderedResults[resultIndex++] = curResult;
      }
      return reorderedResults;
   }

   /**
    * Returns the requests whose queries do not consist only of unsupported
    * types.
    */
   private Collection<QueryRequest> removeUnsupportedQuerySpecs(Collection<QueryRequest> requests) {
      // Keeps the iteration order of requests, which for an identity map is not the request order;
      // createResult restores that order.
      List<QueryRequest> queriesWithoutUnsupportedTypes =
            new ArrayList<QueryRequest>(requests.size());

      for (QueryRequest request : requests) {
         QuerySpec querySpecToEvaluate = request.getDsQuerySpec();

         if (!_searchMetadataQueryCriteria.consistsOnlyOfUnsupportedTypes(querySpecToEvaluate)) {
            queriesWithoutUnsupportedTypes.add(request);
         }
      }
      return queriesWithoutUnsupportedTypes;
   }

   /**
    * Keeps the QueryRequest of each successfully transformed QuerySpec and
    * the error of each QuerySpec that could not be transformed.
    */
   private class QueryBatch {
      /**
       * Identity maps, so specs are matched by instance, never by equals.
       */
      public final Map<QuerySpec, Exception> errorsByInvalidQuery =
            new IdentityHashMap<QuerySpec, Exception>();

      public final Map<QuerySpec, QueryRequest> queries =
            new IdentityHashMap<QuerySpec, QueryRequest>();
   }

}
