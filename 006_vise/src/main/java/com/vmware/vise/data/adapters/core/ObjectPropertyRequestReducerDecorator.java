package com.vmware.vise.data.adapters.core;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.vmware.vise.core.model.IdentifiableGenerationNumber;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.DynamicProviderAdapter;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.impl.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a decorator for {@link DynamicProviderAdapter} implementations, which
 * reduces the complexity of {@link RequestSpec} instances before delegating
 * {@link DynamicProviderAdapter#getData(RequestSpec)} to the wrapped object. It
 * takes all queries which query for properties of a single object, and merges
 * these together in fewer queries before delegating the new
 * {@link RequestSpec} to the wrapped object.
 */
public final class ObjectPropertyRequestReducerDecorator implements DynamicProviderAdapter {

   private final static Logger _logger = LoggerFactory.getLogger(ObjectPropertyRequestReducerDecorator.class);

   private final DynamicProviderAdapter _delegate;

   public ObjectPropertyRequestReducerDecorator(DynamicProviderAdapter delegate) {
      _delegate = delegate;
   }

   @Override
   public Response getData(RequestSpec requestSpec) throws Exception {
      QuerySpec[] originalQueries = requestSpec.querySpec;
      // Zero or one query leaves nothing to merge, so the request goes through unchanged.
      // ArrayUtils.getLength also returns 0 for a null array.
      if (ArrayUtils.getLength(originalQueries) <= 1) {
         return _delegate.getData(requestSpec);
      }

      QuerySpecSplit querySplit = extractObjectPropertyRequestQueries(originalQueries);
      // After reduction there is one query per non-reducible query plus one per distinct target
      // object. Example: 5 queries, 3 on object A, 1 on object B and 1 non-reducible give 1 + 2 =
      // 3 < 5, so the request is reduced. If every reducible query targets a different object, the
      // sum equals the original count and the request passes through.
      if(querySplit.nonReducibleQueries.size() + querySplit.reducibleQueriesByObject.keySet().size() >= originalQueries.length) {
         //no reducible queries or reducing does not reduce the queries count - then just pass the request through.
         return _delegate.getData(requestSpec);
      }

      RequestSpec mergedRequest = createReducedRequestSpec(requestSpec.enableProfiling, querySplit);
      _logger.debug("Query batch reduced from {} to {}.", originalQueries.length, mergedRequest.querySpec.length);
      _logger.trace("Start {}.getData() for reduced request.", getClass().getSimpleName());
      // The delegate only ever sees the reduced request; its result sets are matched to the
      // reduced queries by array position.
      Response mergedResponse = _delegate.getData(mergedRequest);

      // The caller gets one result set per original query, in the original order, as if no
      // reduction had happened.
      Response result =
            remapResultsToOriginalRequest(originalQueries, querySplit, mergedRequest, mergedResponse);
      if (_logger.isTraceEnabled()) {
         _logger.trace("{}.getData() done. Original queries were: {}", getClass().getSimpleName(),
               Utils.renderQuerySpecs(requestSpec.querySpec));
         _logger.trace("Result mapped to original queries: " + Utils.renderResultSets(result.resultSet));
      }
      return result;
   }

   /**
    * Splits an array of queries into a list of queries which cannot be reduced,
    * and a {@link Multimap} containing lists of queries mapped to their target
    * object. For the latter, given that the query contains an
    * {@link ObjectIdentityConstraint} on only one object and whether the query
    * is object-constraint pre-validated.
    */
   private QuerySpecSplit extractObjectPropertyRequestQueries(QuerySpec[] originalQueries) {
      // getData calls this only after checking for more than one query.
      assert originalQueries != null && originalQueries.length > 1;

      List<QuerySpec> nonReducibleQueries = new ArrayList<QuerySpec>();
      // Queries are grouped by the equals/hashCode of ObjectIdentityConstraint, so equal
      // constraints on separate query instances share one merged query. A HashMultimap stores an
      // identical key/query pair only once.
      Multimap<ObjectIdentityConstraint, QuerySpec> reducibleQueriesByObject =
            HashMultimap.create();

      for (QuerySpec query : originalQueries) {
         ObjectIdentityConstraint constraintSingleObject = getSingleObjectConstraint(query);
         if (constraintSingleObject != null) {
            reducibleQueriesByObject.put(constraintSingleObject, query);
         } else {
            nonReducibleQueries.add(query);
         }
      }
      return new QuerySpecSplit(nonReducibleQueries, reducibleQueriesByObject);
   }

   /**
    * Creates a {@link RequestSpec} which contains the non-reducible and merged
    * reducible queries.
    */
   private RequestSpec createReducedRequestSpec(Boolean enableProfiling, QuerySpecSplit querySplit) {
      QuerySpec[] queriesToExec =
            new QuerySpec[querySplit.nonReducibleQueries.size()
                  + querySplit.reducibleQueriesByObject.keySet().size()];

      int i = 0;
      // Merged queries come first, in the multimap's iteration order, followed by the pass-through
      // queries. The remapping does not depend on these positions: non-reducible results are found
      // by indexOf, reducible ones by target object.
      for (Map.Entry<ObjectIdentityConstraint, Collection<QuerySpec>> entry : querySplit.reducibleQueriesByObject
            .asMap().entrySet()) {
         queriesToExec[i] = createMergedPropertyRequest(entry.getKey(), entry.getValue());
         ++i;
      }
      for (QuerySpec passthroughQuery : querySplit.nonReducibleQueries) {
         queriesToExec[i] = passthroughQuery;
         ++i;
      }

      RequestSpec mergedRequestSpec = new RequestSpec();
      mergedRequestSpec.enableProfiling = enableProfiling;
      mergedRequestSpec.querySpec = queriesToExec;

      return mergedRequestSpec;
   }

   /**
    * Creates a {@link QuerySpec} which queries for multiple properties in a
    * single object. All given {@link QuerySpec} instances will contain the same
    * {@link ObjectIdentityConstraint}; their {@link PropertySpec}s are combined.
    *
    * @param objectConstraint
    *           The {@link ObjectIdentityConstraint} used to identify the single
    *           object which will be queried.
    * @param reducibleQueries
    *           All {@link QuerySpec queries} which query only for properties of
    *           that single object.
    */
   private QuerySpec createMergedPropertyRequest(ObjectIdentityConstraint objectConstraint,
         Collection<QuerySpec> reducibleQueries) {
      List<PropertySpec> propSpecs = new ArrayList<PropertySpec>();
      List<String> originalQueryNames = new ArrayList<String>(reducibleQueries.size());

      for (QuerySpec singleQuerySpec : reducibleQueries) {
         originalQueryNames.add(singleQuerySpec.name);
         // Property specs are concatenated without removing duplicates, so a property requested by
         // two queries appears twice in the merged query.
         propSpecs.addAll(getPropertySpecList(singleQuerySpec));
      }

      QuerySpec mergedQuery = new QuerySpec();
      // The name lists the merged query names. Example: queries "a" and "b" give "combined(a,b)".
      mergedQuery.name = "combined(" + StringUtils.join(originalQueryNames, ",") + ")";
      mergedQuery.resourceSpec = new ResourceSpec();
      mergedQuery.resourceSpec.constraint = objectConstraint;
      mergedQuery.resourceSpec.propertySpecs = propSpecs.toArray(new PropertySpec[propSpecs.size()]);
      return mergedQuery;
   }

   /**
    * Creates a {@link Response} which corresponds to the original queries.
    *
    * @param originalQueries
    *           The original queries to execute.
    * @param reducedRequestSpec
    *           The reduced request spec created for actual execution.
    * @param querySplit
    *           The computation of which original queries should be grouped
    *           together.
    * @param mergedResponse
    *           The response for the (reduced) {@link RequestSpec}.
    * @return A (non-reduced) {@link Response} for {@link RequestSpec} which
    *         contains the original queries to execute.
    */
   private Response remapResultsToOriginalRequest(
         QuerySpec[] originalQueries,
         QuerySpecSplit querySplit,
         RequestSpec reducedRequestSpec,
         Response mergedResponse)
   {
      ObjectPropertyResults results =
            getObjectPropertiesFromReducedQueryResults(querySplit, reducedRequestSpec, mergedResponse);

      // The array is indexed like originalQueries, not like the reduced request.
      ResultSet[] resultSets = new DynamicProviderResultSet[originalQueries.length];

      for (int i = 0; i < originalQueries.length; ++i) {
         QuerySpec query = originalQueries[i];
         if (querySplit.nonReducibleQueries.contains(query)) {
            resultSets[i] = getResultForNonReducibleQuery(query, reducedRequestSpec, mergedResponse);
         } else {
            resultSets[i] = createResultForReducibleQuery(query, results);
         }
      }

      Response response = new Response();
      response.resultSet = resultSets;
      // Profiling times come from the reduced request, so they are keyed by the merged query
      // descriptions.
      response.executionTimeByDescription = mergedResponse.executionTimeByDescription;
      return response;
   }

   /**
    * Returns the original {@link ResultSet} for given {@link QuerySpec}. The
    * method assumes that this particular QuerySpec was NOT part of the reducing
    * of the original request, i.e. the original ResultSet can be taken as-is.
    *
    * @param originalQuery
    *           The original query.
    * @param reducedRequestSpec
    *           The reduced request spec created for actual execution.
    * @param mergedResponse
    *           The response for the (reduced) {@link RequestSpec}.
    * @return The original ResultSet for given QuerySpec.
    */
   private ResultSet getResultForNonReducibleQuery(QuerySpec originalQuery,
         RequestSpec reducedRequestSpec,
         Response mergedResponse)
   {
      // The pass-through queries were placed into the reduced request as the same instances, so
      // indexOf finds them. It returns the first equal entry.
      int i = ArrayUtils.indexOf(reducedRequestSpec.querySpec, originalQuery);
      assert i != ArrayUtils.INDEX_NOT_FOUND : "Non-reducible query not found on the reduced RequestSpec";
      return mergedResponse.resultSet[i];
   }

   /**
    * Creates a {@link ResultSet} for given {@link QuerySpec}. The method
    * assumes that this particular query was actually merged with others. Based
    * on the extracted {@link ObjectPropertyResults ResultSet information}, this
    * method creates a new ResultSet.
    *
    * @param originalQuery
    *           The original query.
    * @param extractedInfo
    *           {@link ObjectPropertyResults ResultSet info} extracted from the
    *           actual response for the combined queries.
    * @return A corresponding ResultSet for given QuerySpec.
    */
   private ResultSet createResultForReducibleQuery(
         QuerySpec originalQuery,
         ObjectPropertyResults extractedInfo)
   {
      Set<Object> constrainedObjects =
            Utils.getConstrainedObjects(originalQuery.resourceSpec.constraint);
      // Classification admitted only queries constrained to exactly one object.
      assert constrainedObjects.size() == 1;
      Object targetObject = constrainedObjects.iterator().next();
      List<String> propertyNames = Utils.getPropertyNames(originalQuery.resourceSpec.propertySpecs);

      ResultItem[] resultItems;
      Exception error;

      // An object absent from every merged result gets an empty result set, with any error recorded
      // for its merged query.
      if (extractedInfo.foundObjects.contains(targetObject)) {
         List<PropertyValue> targetObjectProps = new ArrayList<PropertyValue>(propertyNames.size());
         for (String propertyName : propertyNames) {
            // Only the properties this query requested are copied back, although the table also
            // holds properties merged in from other queries on the same object. Properties the
            // provider did not return are left out rather than added as nulls.
            PropertyValue propVal = extractedInfo.propertyValuesByObject.get(propertyName, targetObject);
            if (propVal != null) {
               targetObjectProps.add(propVal);
            }
         }

         ResultItem item = new ResultItem();
         item.resourceObject = targetObject;
         item.properties = new PropertyValue[targetObjectProps.size()];
         targetObjectProps.toArray(item.properties);
         item.currentGenerations = extractedInfo.generationsByObject.get(targetObject);

         resultItems = new ResultItem[] { item };
         // An error on a merged result set is reported on every original query that targets the
         // same object.
         error = extractedInfo.errorsByObject.get(targetObject);
      } else {
         resultItems = new ResultItem[0];
         error = extractedInfo.errorsByObject.get(targetObject);
      }

      DynamicProviderResultSet originalResultSet = new DynamicProviderResultSet();
      originalResultSet.queryName = originalQuery.name;
      // The count is always 0 or 1, because the query targets a single object.
      originalResultSet.totalMatchedObjectCount = resultItems.length;
      originalResultSet.items = resultItems;
      originalResultSet.facets = Utils.EMPTY_FACET_INFOS;
      originalResultSet.error = error;

      // The following members in the resulting ResultSet represent true
      // conditions, because the original query was reduced and was considered
      // reducible only if all following conditions hold.
      // (1) The original QuerySpec has no order or the default
      // ordering criteria as order.
      // (2) The ResultSet contains all objects that match the query.
      // (3) No Facets are requested in the original request.
      originalResultSet.sorted = true;
      originalResultSet.paged = true;

      originalResultSet.allowFallbackRequest = false;

      return originalResultSet;
   }

   /**
    * Loops over every {@link ResultSet} and retrieves information about the
    * objects which were found by the provider and their properties.
    *
    * @param querySplit
    *           The split of reduced and non-reduced queries.
    * @param reducedRequest
    *           The reduced request executed by the provider.
    * @param mergedResponse
    *           The response containing the resulting {@link ResultSet
    *           ResultSets} for each QuerySpec in the reduced RequestSpec.
    * @return Extracted information about objects and their properties from
    *         received ResultSets.
    */
   private ObjectPropertyResults getObjectPropertiesFromReducedQueryResults(QuerySpecSplit querySplit,
         RequestSpec reducedRequest,
         Response mergedResponse)
   {
      Set<Object> result = new HashSet<Object>();
      Map<Object, IdentifiableGenerationNumber[]> objectsToGenerations = new HashMap<Object, IdentifiableGenerationNumber[]>();
      Table<String, Object, PropertyValue> objectsPropertyValues = HashBasedTable.create();
      Map<Object, Exception> objectsErrors = new HashMap<Object, Exception>();

      // Index i pairs each reduced query with the result set at the same position in the
      // delegate's response.
      for (int i = 0; i < reducedRequest.querySpec.length; i++) {
         QuerySpec querySpec = reducedRequest.querySpec[i];
         ResultSet resultSet = mergedResponse.resultSet[i];

         if (resultSet != null && resultSet.error != null && ArrayUtils.isEmpty(resultSet.items)
               && !querySplit.nonReducibleQueries.contains(querySpec)) {
            // A failed merged result set without items still carries its error to the target object.
            for (Object target : Utils.getConstrainedObjects(querySpec.resourceSpec.constraint)) {
               objectsErrors.put(target, resultSet.error);
            }
         }

         if (querySplit.nonReducibleQueries.contains(querySpec)
               || resultSet == null || ArrayUtils.isEmpty(resultSet.items)) {
            // skip non-reduced queries
            // skip empty ResultSet
            continue;
         }

         for (ResultItem resultItem : resultSet.items) {
            Object curObject = resultItem.resourceObject;
            result.add(curObject);

            // Every object in a failed result set carries that set's error. A later set overwrites
            // an earlier error for the same object.
            if (resultSet.error != null) {
               objectsErrors.put(curObject, resultSet.error);
            }

            // A later result item for the same object replaces the generations recorded earlier.
            objectsToGenerations.put(curObject, resultItem.currentGenerations);

            if (ArrayUtils.isNotEmpty(resultItem.properties)) {
               for (PropertyValue curProp : resultItem.properties) {
                  // Values are keyed by property name and object, so a later value with the same
                  // name replaces an earlier one.
                  objectsPropertyValues.put(curProp.propertyName, curObject, curProp);
               }
            }
         }
      }

      return new ObjectPropertyResults(result, objectsToGenerations, objectsPropertyValues,
            objectsErrors);
   }

   /**
    * Checks if a {@link QuerySpec} only queries properties of a single object.
    * If that is the case, returns the {@link ObjectIdentityConstraint}
    * identifying the object.
    */
   private ObjectIdentityConstraint getSingleObjectConstraint(QuerySpec currentQuery) {
      ObjectIdentityConstraint constraintSingleObject = null;

      if (isSimpleObjectConstrainedQuery(currentQuery)) {
         Set<ObjectIdentityConstraint> curConstraints =
               Utils.getObjectConstraints(currentQuery.resourceSpec.constraint);
         // Zero or several object constraints make the query non-reducible.
         if (curConstraints.size() == 1) {
            constraintSingleObject = curConstraints.iterator().next();
         }
      }
      return constraintSingleObject;
   }

   /**
    * Return whether the provided query spec is an object constrained query with
    * no other side effects (like custom ordering / row count).
    */
   private boolean isSimpleObjectConstrainedQuery(QuerySpec querySpec) {
      ResourceSpec resourceSpec = querySpec.resourceSpec;
      ResultSpec resultSpec = querySpec.resultSpec;

      // A missing ResultSpec counts as the default, so such queries can still be merged.
      return resourceSpec != null && resourceSpec.constraint != null
            && Utils.isObjectConstrained(resourceSpec.constraint)
            && (resultSpec == null || hasDefaultResultSpec(resultSpec));

   }

   /**
    * Return whether the provided {@link ResultSpec} object has the default
    * representation, i.e. returns all info about the object.
    */
   private boolean hasDefaultResultSpec(ResultSpec resultSpec) {
      // Facets, a non-default order, a non-zero offset or a non-negative maxResultCount (0
      // included) would change the result shape, so any of them makes the query non-reducible. A
      // negative maxResultCount is treated like no limit.
      return ArrayUtils.isEmpty(resultSpec.facets)
            && (resultSpec.order == null || resultSpec.order.equals(Utils.DEFAULT_ORDERING_CRITERIA))
            && (resultSpec.offset == null || resultSpec.offset.intValue() == 0)
            && (resultSpec.maxResultCount == null || resultSpec.maxResultCount.intValue() < 0);
   }

   /**
    * Returns a list of {@link PropertySpec} objects requested in a query.
    */
   private static List<PropertySpec> getPropertySpecList(QuerySpec originalQuery) {
      PropertySpec[] querySpecs = originalQuery.resourceSpec.propertySpecs;
      // A query without property specs contributes nothing to the merged property list but still
      // receives its own result set.
      return querySpecs == null ? Collections.<PropertySpec>emptyList() : Arrays.asList(querySpecs);
   }

   /**
    * Holder for split up of {@link QuerySpec} instances. Partitions queries
    * into two subsets - those who may be merged and those which cannot be
    * merged together.
    */
   private static final class QuerySpecSplit {

      public final List<QuerySpec> nonReducibleQueries;

      public final Multimap<ObjectIdentityConstraint, QuerySpec> reducibleQueriesByObject;

      public QuerySpecSplit(List<QuerySpec> nonReducibleQueries,
            Multimap<ObjectIdentityConstraint, QuerySpec> mergeableQueries)
      {
         this.nonReducibleQueries = nonReducibleQueries;
         this.reducibleQueriesByObject = mergeableQueries;
      }
   }

   /**
    * Holds {@link ResultSet} information extracted about objects queried for by
    * a {@link RequestSpec reduced request}. All fields are mapped by an object
    * key.
    */
   private static final class ObjectPropertyResults {

      /**
       * Set of all model keys of objects found by the execution of a
       * RequestSpec.
       */
      public final Set<Object> foundObjects;

      /**
       * All encountered generations for found objects.
       */
      public final Map<Object, IdentifiableGenerationNumber[]> generationsByObject;

      /**
       * All properties for found objects. May contain more properties than
       * requested.
       */
      public final Table<String, Object, PropertyValue> propertyValuesByObject;

      /**
       * Errors encountered in the {@link ResultSet} for each object.
       */
      public final Map<Object, Exception> errorsByObject;

      public ObjectPropertyResults(Set<Object> foundObjects,
            Map<Object, IdentifiableGenerationNumber[]> generationsByObject,
            Table<String, Object, PropertyValue> propertyValuesByObject,
            Map<Object, Exception> errorsByObject)
      {
         this.foundObjects = foundObjects;
         this.generationsByObject = generationsByObject;
         this.propertyValuesByObject = propertyValuesByObject;
         this.errorsByObject = errorsByObject;
      }
   }
}
