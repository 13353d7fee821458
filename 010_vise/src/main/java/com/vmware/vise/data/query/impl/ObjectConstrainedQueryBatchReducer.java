/*
 * Merges a batch of query specs that are each limited to specific objects into fewer queries, then
 * splits the combined results back out per original query. reduceBatch sorts the queries into
 * transformable and pass-through sets and groups the transformable ones by equal options. Within
 * each group it pools the properties each object needs, then emits one query per distinct property
 * set, OR-ing together the object constraints that share that set. getResultsByOriginalQuery
 * relies on the sets left by reduceBatch: it copies pass-through results, pools the reduced
 * queries' items, values and errors per options group, and rebuilds a result set for each original
 * query from its own objects and property names. An instance therefore carries one batch's state,
 * and reduceBatch has to run first; a property conflict, or fewer than two transformable queries,
 * leaves both the batch and its results unchanged.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.core.model.IdentifiableGenerationNumber;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryOption;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-batch state in the two sets and the flag below, and nothing in the class clears them,
 * so an instance serves one reduceBatch call and its matching getResultsByOriginalQuery call.
 */
public final class ObjectConstrainedQueryBatchReducer implements BatchedQueryReducer {

   private static final Logger _logger = LoggerFactory
         .getLogger(ObjectConstrainedQueryBatchReducer.class);

   /**
    * Queries that are deemed unfit for merging.
    */
   private final Set<QuerySpec>_nonTransformedQueries =
      new HashSet<QuerySpec>();

   /**
    * Queries that will be/have been transformed. If we end up not being able
    * to transform these, we will just pass them through unchanged.
    */
   private final Set<QuerySpec>_transformedQueries = new HashSet<QuerySpec>();

   /**
    * Whether we actually reduced the batch. We're keeping track of this
    * because if we did not reduce the batch, we can simply hand back whatever
    * we were given.
    */
   private boolean _wasTransformed = false;

   /**
    * Reference spec whose propertyNames is an empty array. isGenerationsSpec treats any property
    * spec equal to it as a generations request and keeps that query out of reduction. The static
    * block fills in the array once, when the class loads.
    */
   private static final PropertySpec GENERATIONS_PROPERTY_SPEC = new PropertySpec();
   static {
      GENERATIONS_PROPERTY_SPEC.propertyNames = new String[0];
   }

   /**
    * Returns the input array itself whenever no reduction happens. On success the result mixes
    * pass-through and reduced queries in HashSet order, not input order. For example, five inputs
    * where three reducible queries share options and end up with the same property set per object
    * yield three specs: two pass-through and one reduced.
    */
   @Override
   public QuerySpec[] reduceBatch(QuerySpec[] querySpecs) {
      if (querySpecs == null || querySpecs.length < 2) {
         // If we have less than 2 queries, we cannot reduce.
         return querySpecs;
      }

      // The classification is kept on the instance because getResultsByOriginalQuery later needs
      // both sets to tell pass-through results from reduced ones.
      identifyTransformableQueries(querySpecs);

      // A single transformable query has nothing to merge with; _wasTransformed stays false, so
      // the results later pass through untouched.
      if (_transformedQueries.size() < 2) {
         _logger.debug("Less than 2 transformable queries. No reduction possible");
         return querySpecs;
      }

      // Transformable queries with different options fall into separate groups, so the output can
      // still hold one or more queries per options group.
      List<QuerySpec> transformed = reduceQuerySpecs(_transformedQueries);
      if (transformed == null) {
         // returns null if one or more joins failed due to a conflict.
         _logger.debug("Transformable queries contained one or more property " +
               "conflicts. Queries will not be reduced. This is OK, " +
               "not a big deal.");
         return querySpecs;
      } else {
         // Set only after a full, conflict-free reduction; it switches getResultsByOriginalQuery
         // from pass-through to splitting.
         _wasTransformed = true;
      }

      _logger.info("Reduced " + _transformedQueries.size() + " queries to "
            + transformed.size() + ". " + _nonTransformedQueries.size()
            + " queries were not transformable");

      // Because a set is used, QuerySpecs that compare equal appear only once in the returned
      // array.
      Set<QuerySpec> ret = new HashSet<QuerySpec>(_nonTransformedQueries);
      ret.addAll(transformed);

      // The empty array only supplies the element type for toArray.
      return ret.toArray(Utils.EMPTY_QUERY_SPECS);
   }

   /**
    * Expects a map keyed by the queries that reduceBatch returned, and returns one keyed by the
    * original queries instead. Pass-through queries keep their own entries, and each transformable
    * query gets a result set rebuilt from the pooled data of the reduced queries that share its
    * options.
    */
   @Override
   public Map<QuerySpec, ResultSetInfo> getResultsByOriginalQuery(
         Map<QuerySpec, ResultSetInfo> combinedResultsByQuery) {
      if (!_wasTransformed) {
         // nothing to do.
         return combinedResultsByQuery;
      }

      Map<QuerySpec, ResultSetInfo> ret = new HashMap<QuerySpec, ResultSetInfo>();
      Map<QueryOptionsContext, MergedResultData> mergedDataByContext =
         new HashMap<QueryOptionsContext, MergedResultData>();

      // we must merge the data corresponding to the reduced queries, and
      // copy over the information from the non-reducible queries.
      for (Entry<QuerySpec, ResultSetInfo> entry : combinedResultsByQuery.entrySet()) {
         QuerySpec querySpec = entry.getKey();

         // Any key not in the pass-through set is treated as a reduced query, since reduceBatch
         // emits only those two kinds.
         if (_nonTransformedQueries.contains(querySpec)) {
            ret.put(querySpec, combinedResultsByQuery.get(querySpec));
         } else {
            // Pooling by options group lets an original query draw on every reduced query in its
            // group. This matters because its objects can be split across reduced queries: if A
            // asks name on obj-1 and obj-2 and B asks host on obj-2, the objects land in two
            // different reduced queries.
            mergeResultData(querySpec, entry.getValue(), mergedDataByContext);
         }
      }

      // now set corresponding results for our transformed queries.
      addResultsForReducedQueries(ret, mergedDataByContext);

      return ret;
   }

   /**
    * This method will extract the results corresponding to the passed in query
    * and add it to the existing data.
    *
    * @param querySpec The query which corresponds to the new data
    * @param resultSetInfo The result set info for the given query.
    * @param mergedResultsByContext The result data map
    */
   private static void mergeResultData(QuerySpec querySpec,
         ResultSetInfo resultSetInfo,
         Map<QueryOptionsContext, MergedResultData> mergedResultsByContext) {
      // A reduced query carries its group's options map, so this context equals the one built from
      // each original query in that group.
      QueryOptionsContext queryOptionsContext =
            new QueryOptionsContext(querySpec.options);

      MergedResultData mergedResultData =
         mergedResultsByContext.get(queryOptionsContext);
      // The first result seen for an options group creates that group's pool.
      if (mergedResultData == null) {
         mergedResultData = new MergedResultData();
         mergedResultsByContext.put(queryOptionsContext, mergedResultData);
      }

      mergedResultData.addValues(querySpec, resultSetInfo);
   }

   private void addResultsForReducedQueries(
         Map<QuerySpec, ResultSetInfo> resultsByQuery,
         Map<QueryOptionsContext, MergedResultData> mergedResultsByContext) {
      // Iterates the original transformable queries, not the reduced ones, so the output has
      // exactly one entry per original query.
      for (QuerySpec reducedQuery: _transformedQueries) {
         QueryOptionsContext matchingContext =
               new QueryOptionsContext(reducedQuery.options);
         // Null when no combined result arrived for this options group; getResultSetInfo then
         // returns an empty result set named after the query.
         MergedResultData data = mergedResultsByContext.get(matchingContext);
         resultsByQuery.put(reducedQuery, getResultSetInfo(data, reducedQuery));
      }
   }

   /**
    * returns null if any of the merges failed. This means the merges may
    * already have started working but the contents will be thrown away.
    *
    * @param transformedQueries The non null queries to reduce
    * @return The list of reduced query specs, or null on a property conflict.
    */
   private static List<QuerySpec> reduceQuerySpecs(Set<QuerySpec> transformedQueries) {
      // Groups are reduced one after another, so a conflict in any one group still aborts the
      // whole reduction through the null return below.
      Map<QueryOptionsContext, List<QuerySpec>> specsByContexts =
            extractSpecsByContext(transformedQueries);

      List<QuerySpec> ret = new ArrayList<QuerySpec>();
      for (Entry<QueryOptionsContext, List<QuerySpec>> entry: specsByContexts.entrySet()) {
         List<QuerySpec> mergedQueries = reduceSpecs(entry.getKey(), entry.getValue());
         // One conflict discards the groups already reduced, and the caller then keeps the
         // original batch.
         if (mergedQueries == null) {
            return null;
         }
         ret.addAll(mergedQueries);
      }

      return ret;
   }

   /**
    * Folds every query of one options group into a map from object constraint to the properties
    * requested for that object, then has getMergedQueries split that map by property set. Returns
    * null at the first conflict.
    */
   private static List<QuerySpec> reduceSpecs(QueryOptionsContext context,
         List<QuerySpec> querySpecsToReduce) {
      Map<ObjectIdentityConstraint, Map<String, PropertyRequest>> mergedProperties =
            new HashMap<ObjectIdentityConstraint, Map<String, PropertyRequest>>();

      StringBuilder reducedQueryName = new StringBuilder();
      // Names are joined with commas in list order, which comes from HashSet iteration. For
      // example, queries A and B give either "A,B" or "B,A".
      for (int i = 0; i < querySpecsToReduce.size(); ++ i) {
         QuerySpec spec = querySpecsToReduce.get(i);
         if (!mergeQuerySpec(spec, mergedProperties)) {
            _logger.info("Property conflict. No reduction possible");
            return null;
         }
         reducedQueryName.append(spec.name);
         if (i != querySpecsToReduce.size() -1) {
            reducedQueryName.append(',');
         }
      }

      return getMergedQueries(context, mergedProperties,
            reducedQueryName.toString());
   }

   /**
    * Null entries and every rejected query go to the pass-through set; isTransformable alone
    * decides membership.
    */
   private void identifyTransformableQueries(QuerySpec[] querySpecs) {
      for (QuerySpec querySpec: querySpecs) {
         if (isTransformable(querySpec)) {
            _transformedQueries.add(querySpec);
         } else {
            _nonTransformedQueries.add(querySpec);
         }
      }
   }

   /**
    * Builds one query per distinct set of requested properties, constrained
    * to all objects that request exactly that set.
    *
    * @param context The query options shared by the merged queries
    * @param mergedProperties Requested properties by object constraint
    * @param reducedQueryName Base name for the reduced queries
    * @return The reduced queries
    */
   private static List<QuerySpec> getMergedQueries(
         QueryOptionsContext context,
         Map<ObjectIdentityConstraint, Map<String, PropertyRequest>> mergedProperties,
         String reducedQueryName) {
      List<QuerySpec> ret = new ArrayList<QuerySpec>();
      // Group the object constraints by their requested property sets.
      Map<Map<String, PropertyRequest>, Set<ObjectIdentityConstraint>> inverse =
         new HashMap<Map<String, PropertyRequest>, Set<ObjectIdentityConstraint>>();
      // The property map itself serves as the key, so two objects end up together only when their
      // maps are equal, meaning the same names with the same contexts. For example, if A asks name
      // on obj-1 and obj-2 and B asks host on both, each object maps to {name, host}, and one
      // query covers both objects.
      for (Entry<ObjectIdentityConstraint, Map<String, PropertyRequest>> e : mergedProperties.entrySet()) {
         if (!inverse.containsKey(e.getValue())) {
            inverse.put(e.getValue(), new HashSet<ObjectIdentityConstraint>());
         }
         inverse.get(e.getValue()).add(e.getKey());
      }
      // The counter suffix keeps names distinct within the group, e.g. "A,B-0" and "A,B-1". The
      // numbering follows HashMap iteration order.
      int reducedQueryNumber = 0;

      for (Entry<Map<String, PropertyRequest>, Set<ObjectIdentityConstraint>> entry:
            inverse.entrySet()) {
         Map<String, PropertyRequest> properties = entry.getKey();
         Set<ObjectIdentityConstraint> constraints = entry.getValue();

         QuerySpec reducedQuery = new QuerySpec();
         reducedQuery.name = reducedQueryName + "-" + reducedQueryNumber ++;
         // Reusing the group's options map is what lets mergeResultData and
         // addResultsForReducedQueries match this query's results back to the original queries.
         reducedQuery.options = context._options;

         reducedQuery.resultSpec = new ResultSpec();
         // These are values that isCustomResultSpec accepts as defaults, so a reduced query never
         // carries facets, an offset or a count limit of its own.
         reducedQuery.resultSpec.facets = null;
         reducedQuery.resultSpec.maxResultCount = -1;
         reducedQuery.resultSpec.offset = 0;

         ResourceSpec resourceSpec = new ResourceSpec();
         // With the example above, both objects share {name, host}, so this becomes an OR of the
         // two object constraints with the two names as property specs.
         resourceSpec.constraint = getMergedConstraint(constraints);
         resourceSpec.propertySpecs = toPropertySpecArray(properties.values());
         reducedQuery.resourceSpec = resourceSpec;
         ret.add(reducedQuery);
      }

      return ret;
   }

   /**
    * Rebuilds property specs by grouping the requested names on their context, giving one spec per
    * distinct type, relation and parameter set. For example, name and host with no type, plus
    * parent with relation r, produce two specs.
    */
   private static PropertySpec[] toPropertySpecArray(Collection<PropertyRequest> properties) {
      assert properties != null;

      Map<PropertyContext, Set<String>> propertyNamesByContext = new HashMap<PropertyContext, Set<String>>();
      for (PropertyRequest property: properties) {
         Set<String> propertyNames = propertyNamesByContext.get(property._context);
         if (propertyNames == null) {
            propertyNames = new HashSet<String>();
            propertyNamesByContext.put(property._context, propertyNames);
         }
         propertyNames.add(property._propertyName);
      }

      PropertySpec[] propertySpecs = new PropertySpec[propertyNamesByContext.size()];
      int j = 0;
      for (Entry<PropertyContext, Set<String>> entry: propertyNamesByContext.entrySet()) {
         PropertyContext key = entry.getKey();
         Set<String> names = entry.getValue();

         PropertySpec propertySpec = new PropertySpec();
         // The parameter array comes from whichever request first created this context key. Equal
         // contexts have equal parameter maps, so any of their arrays would serve.
         propertySpec.parameters = key._parameterSpecsAsArray;
         propertySpec.type = key._type;
         propertySpec.relation = key._relation;
         propertySpec.propertyNames = names.toArray(new String[0]);
         propertySpecs[j++] = propertySpec;
      }

      return propertySpecs;
   }

   /**
    * A single object needs no wrapper. Several objects become an OR composite, so the reduced
    * query matches any one of them.
    */
   private static Constraint getMergedConstraint(Set<ObjectIdentityConstraint> constraints) {
      assert constraints != null;
      assert !constraints.isEmpty();

      if (constraints.size() == 1) {
         return constraints.iterator().next();
      }

      CompositeConstraint ret = new CompositeConstraint();
      ret.nestedConstraints = new Constraint[constraints.size()];
      ret.conjoiner = Conjoiner.OR;

      // targetType is assigned only when every object resolves to the same reference type; for
      // mixed types it is left unassigned.
      Set<String> targetTypes = new HashSet<String>(1);
      int i = 0;
      for (ObjectIdentityConstraint c: constraints) {
         targetTypes.add(QueryUtil.getReferenceType(c.target));
         ret.nestedConstraints[i++] = c;
      }

      if (targetTypes.size() == 1) {
         ret.targetType = targetTypes.iterator().next();
      }

      return ret;
   }

   /**
    * returns true if querySpec was successfully merged or false if there was
    * a property conflict.
    */
   private static boolean mergeQuerySpec(
         QuerySpec querySpec, Map<ObjectIdentityConstraint, Map<String, PropertyRequest>> mergedProperties) {
      // Each of the query's properties is recorded against each of its objects, so a query over 3
      // objects asking for 2 properties adds 6 entries.
      Set<ObjectIdentityConstraint> objectConstraints =
            Utils.getObjectConstraints(querySpec.resourceSpec.constraint);

      Set<PropertyRequest> properties = toPropertyRequests(querySpec.resourceSpec.propertySpecs);
      for (ObjectIdentityConstraint objectConstraint: objectConstraints) {
         Map<String, PropertyRequest> propertiesForConstraint = mergedProperties.get(objectConstraint);
         if (propertiesForConstraint == null) {
            propertiesForConstraint = new HashMap<String, PropertyRequest>();
            mergedProperties.put(objectConstraint, propertiesForConstraint);
         }

         for (PropertyRequest property: properties) {
            // put returns the previous request stored under that name. An equal one, such as the
            // same property asked by another query, is harmless. One with a different type,
            // relation or parameters would need two specs for one object, and this merge treats
            // that as a conflict.
            PropertyRequest conflictingProperty =
                  propertiesForConstraint.put(property._propertyName, property);
            if (conflictingProperty != null && !conflictingProperty.equals(property)) {
               _logger.info("Conflicting property requests for property: " + property._propertyName);
               // The new request has already replaced the old one here, but the caller discards
               // the whole map when this returns false.
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Flattens the specs into one request per name, each tagged with its spec's type, relation and
    * parameters. Null arrays, null specs and null name arrays contribute nothing, and the same
    * name with the same context from two specs collapses into one set entry.
    */
   private static Set<PropertyRequest> toPropertyRequests(PropertySpec[] propertySpecs) {
      if (propertySpecs == null) {
         return Collections.emptySet();
      }

      Set<PropertyRequest> ret = new HashSet<PropertyRequest>();
      for (PropertySpec propertySpec: propertySpecs) {
         if (propertySpec == null || propertySpec.propertyNames == null) {
            continue;
         }

         for (String propertyName: propertySpec.propertyNames) {
            PropertyContext propertyContext = new PropertyContext(
                  propertySpec.type, propertySpec.relation, propertySpec.parameters);
            ret.add(new PropertyRequest(propertyName, propertyContext));
         }
      }

      return ret;
   }

   /**
    * Here reducedQuery is one of the original transformable queries. The result set is built from
    * its options group's pooled data: errors are limited to the query's own object and property
    * pairs, facets are always empty, and the total count equals the number of items returned.
    */
   private ResultSetInfo getResultSetInfo(
         MergedResultData mergedResultData, QuerySpec reducedQuery) {
      if (mergedResultData == null) {
         return ResultSetInfo.newEmptyResultSetInfo(reducedQuery.name);
      }

      ResultSet resultSet = new ResultSet();
      resultSet.queryName = reducedQuery.name;
      resultSet.error = getErrorFromMergedResults(mergedResultData, reducedQuery);
      resultSet.facets = Utils.EMPTY_FACET_INFOS;

      List<ResultItem> resultItems = getResultItems(mergedResultData, reducedQuery);
      // we do not support paging for reduced queries.
      resultSet.totalMatchedObjectCount = resultItems.size();
      resultSet.items = resultItems.toArray(Utils.EMPTY_RESULT_ITEMS);

      return ResultSetInfo.getResultSetInfo(resultSet, true, true);
   }

   /**
    * Rebuilds items for the query's own objects and property names only. For example, if A asked
    * name on obj-2 and the reduced query fetched both name and host, A's item holds just name,
    * with the generations of the item that supplied it.
    */
   private static List<ResultItem> getResultItems(
         MergedResultData mergedResultData, QuerySpec reducedQuery) {
      Set<Object> resourceObjects = Utils.getConstrainedObjects(reducedQuery.resourceSpec.constraint);
      List<String> queriedProperties = Utils.getPropertyNames(reducedQuery.resourceSpec.propertySpecs);

      List<ResultItem> ret = new ArrayList<ResultItem>(resourceObjects.size());
      for (Object resourceObject : resourceObjects) {
         Map<String, PropertyValue> propertiesByName =
               mergedResultData.propertyValuesByObjectRef.get(resourceObject);

         if (propertiesByName == null) {
            // no property values; fall back to an empty result item, if any.
            ResultItem emptyResultItem = mergedResultData.emptyResultItemByObjectRef.get(resourceObject);
            if (emptyResultItem != null) {
               ret.add(emptyResultItem);
            }
            // An object with neither property values nor a recorded empty item is left out of the
            // result entirely.
            continue;
         }

         Set<IdentifiableGenerationNumber> generations = new HashSet<IdentifiableGenerationNumber>();
         ResultItem item = new ResultItem();
         item.resourceObject = resourceObject;

         List<PropertyValue>result = new ArrayList<PropertyValue>(queriedProperties.size());
         for(String propertyName: queriedProperties) {
            PropertyValue propertyValue = propertiesByName.get(propertyName);
            if (propertyValue == null) {
               continue;
            }

            result.add(propertyValue);
            // Each value maps back to the item it came from. An item built from values of several
            // reduced queries therefore collects all their generations, and the set removes
            // duplicates.
            ResultItem resultItem = mergedResultData.resultItemByPropVal.get(propertyValue);
            IdentifiableGenerationNumber[] currentGenerations =
               resultItem.currentGenerations;
            if (currentGenerations != null && currentGenerations.length != 0) {
               Collections.addAll(generations, currentGenerations);
            }
         }

         if (result.isEmpty()) {
            // The item the source itself returned with no properties is preferred, so it is passed
            // back as received.
            ResultItem resultItem = mergedResultData.emptyResultItemByObjectRef.get(resourceObject);
            if (resultItem != null) {
               ret.add(resultItem);
               continue;
            }

            // None of the queried properties were retrieved for this object,
            // so return an empty item for it.
            resultItem = new ResultItem();
            resultItem.resourceObject = resourceObject;
            resultItem.currentGenerations = Utils.EMPTY_IDENTIFIABLE_GENERATIONS;
            resultItem.properties = Utils.EMPTY_PROPERTY_VALUES;
            ret.add(resultItem);
         } else {
            // Reached only when at least one queried value was found for the object.
            item.currentGenerations = generations.toArray(Utils.EMPTY_IDENTIFIABLE_GENERATIONS);
            item.properties = result.toArray(Utils.EMPTY_PROPERTY_VALUES);
            ret.add(item);
         }
      }

      return ret;
   }

   /**
    * Groups queries by equal options maps; the order within each list follows iteration of the
    * given set.
    */
   private static Map<QueryOptionsContext, List<QuerySpec>> extractSpecsByContext(
         Set<QuerySpec> transformedQueries) {
      Map<QueryOptionsContext, List<QuerySpec>> ret =
         new HashMap<QueryOptionsContext, List<QuerySpec>>();
      for (QuerySpec spec: transformedQueries) {
         QueryOptionsContext context = new QueryOptionsContext(spec.options);
         List<QuerySpec> specs = ret.get(context);
         if (specs == null) {
            specs = new ArrayList<QuerySpec>();
            ret.put(context, specs);
         }
         specs.add(spec);
      }

      return ret;
   }

   /**
    * A single requested property: its name plus the type, relation and parameters it was asked
    * with. Equality over both parts makes it the unit of conflict detection in mergeQuerySpec and
    * part of the error keys. The hash is computed once, since the fields never change.
    */
   private static class PropertyRequest {
      private final String _propertyName;
      private final PropertyContext _context;
      private final int _hashCode;

      PropertyRequest(String propertyName, PropertyContext context) {
         _propertyName = propertyName;
         _context = context;
         _hashCode = getHashCode(_propertyName, _context);
      }

      @Override
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         }

         if (!(obj instanceof PropertyRequest)) {
            return false;
         }

         PropertyRequest that = (PropertyRequest) obj;
         return ObjectUtil.objectsEqual(this._propertyName, that._propertyName) &&
               ObjectUtil.objectsEqual(this._context, that._context);
      }

      @Override
      public int hashCode() {
         return _hashCode;
      }

      private int getHashCode(String propertyName, PropertyContext context) {
         int ret = 17;
         ret = 31 * ret + ObjectUtil.getHashCode(propertyName);
         ret = 31 * ret + ObjectUtil.getHashCode(context);

         return ret;
      }
   }

   /**
    * Equality treats an empty type or relation as null and compares parameters as a name-to-value
    * map, so parameter order does not matter. A later parameter with the same name replaces an
    * earlier one.
    */
   private static class PropertyContext {
      private final String _type;
      private final String _relation;
      private final Map<String, Object> _parameters = new HashMap<String, Object>();

      /**
       * The original parameter array, with an empty array normalized to null.
       * It is only used to construct the property spec; equality is based on
       * the parameters map.
       */
      private final ParameterSpec[] _parameterSpecsAsArray;
      private final int _hashCode;

      PropertyContext(String type, String relation, ParameterSpec[] parameters) {
         if (parameters != null) {
            for (ParameterSpec parameter : parameters) {
               if (parameter != null) {
                  _parameters.put(parameter.propertyName, parameter.parameter);
               }
            }
         }

         if ("".equals(type)) {
            _type = null;
         } else {
            _type = type;
         }

         if ("".equals(relation)) {
            _relation = null;
         } else {
            _relation = relation;
         }

         // Only a non-null empty array becomes null; a null array or a non-empty one is kept as
         // given.
         if (parameters == null || parameters.length != 0) {
            _parameterSpecsAsArray = parameters;
         } else {
            _parameterSpecsAsArray = null;
         }

         _hashCode = getHashCode(type, relation, _parameters);
      }

      @Override
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         }
         if (!(obj instanceof PropertyContext)) {
            return false;
         }

         PropertyContext that = (PropertyContext) obj;

         return ObjectUtil.objectsEqual(this._type, that._type) &&
                ObjectUtil.objectsEqual(this._relation, that._relation) &&
                ObjectUtil.objectsEqual(this._parameters, that._parameters);
      }

      @Override
      public int hashCode() {
         return _hashCode;
      }

      private int getHashCode(String type, String relation, Map<String, Object> parameters) {
         int ret = 17;
         ret = 31 * ret + ObjectUtil.getHashCode(type);
         ret = 31 * ret + ObjectUtil.getHashCode(relation);
         ret = 31 * ret + ObjectUtil.getHashCode(parameters);
         return ret;
      }
   }

   /**
    * We use the query options object to determine if two queries are eligible
    * to merge. This is because other options like "force source sync" can
    * make a query not eligible to merge.
    */
   private static class QueryOptionsContext {
      /**
       * The caller's map itself is kept, not copied, and is later handed to the reduced queries as
       * their options.
       */
      private final Map<String, Object> _options;
      private final int _hashCode;

      QueryOptionsContext(Map<String, Object> options) {
         if (options != null) {
            _options = options;
         } else {
            // Null options compare equal to an empty options map.
            _options = Collections.emptyMap();
         }
         _hashCode = getHashCode(options);
      }

      @Override
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         }

         if (!(obj instanceof QueryOptionsContext)) {
            return false;
         }

         QueryOptionsContext that = (QueryOptionsContext) obj;
         return ObjectUtil.objectsEqual(this._options, that._options);
      }

      @Override
      public int hashCode() {
         return _hashCode;
      }

      private int getHashCode(Map<String, Object> options) {
         int ret = 17;
         ret = 31 * ret + ObjectUtil.getHashCode(options);
         return ret;
      }
   }

   /**
    * Accepts a query only if reduction is requested, it is not a generations request, it has a
    * constraint limited to objects, and its result spec uses only defaults. A query that fails any
    * check goes to the pass-through set.
    */
   private static boolean isTransformable(QuerySpec querySpec) {
      if (querySpec == null) {
         return false;
      }

      if (!isReduceQueriesOptionSet(querySpec.options)) {
         _logger.info("Query is not marked as reducible");
         return false;
      }

      ResourceSpec resourceSpec = querySpec.resourceSpec;
      if (resourceSpec == null) {
         return false;
      }

      if (isGenerationsSpec(resourceSpec)) {
         _logger.info("Query is a generations spec. Not reducing.");
         return false;
      }

      Constraint constraint = resourceSpec.constraint;
      if (constraint == null) {
         return false;
      }

      if (isCustomResultSpec(querySpec.resultSpec)) {
         return false;
      }

      if (!Utils.isObjectConstrained(constraint)) {
         return false;
      }

      return true;
   }

   /**
    * Returns true only when REDUCE_QUERIES is the Boolean.TRUE instance or the string "true" in
    * any case, and never when FORCE_SOURCE_SYNC equals Boolean true. For example, "TRUE" passes,
    * while "yes" or 1 do not.
    */
   private static boolean isReduceQueriesOptionSet(Map<String, Object> queryOptions) {
      if (queryOptions == null) {
         return false;
      }

      Object forceSourceSync = queryOptions.get(QueryOption.FORCE_SOURCE_SYNC.toString());
      if (Boolean.TRUE.equals(forceSourceSync)) {
         // if we're forcing a sync, we do not transform.
         return false;
      }

      Object reduceQueries = queryOptions.get(QueryOption.REDUCE_QUERIES.toString());
      if (reduceQueries == null) {
         // The user did not explicitly ask for us to reduce queries, so the
         // queries are left as they are.
         _logger.warn("Reduce queries not set, but not a force sync query.");
         return false;
      }

      if (Boolean.TRUE == reduceQueries) {
         return true;
      }

      if (!(reduceQueries instanceof String)) {
         return false;
      }
      String reduceQueriesAsString = (String) reduceQueries;
      return "true".equalsIgnoreCase(reduceQueriesAsString);
   }

   /**
    * A null result spec counts as default. An offset that is null or 0, and a max count that is
    * null or -1, also count as default, so e.g. an offset of 10 or a max count of 50 blocks
    * reduction.
    */
   private static boolean isCustomResultSpec(ResultSpec resultSpec) {
      if (resultSpec == null) {
         return false;
      }

      // if any non-default result spec options are set, do not transform.
      if (resultSpec.facets != null) {
         return true;
      }

      if (resultSpec.order != null) {
         return true;
      }

      if (resultSpec.offset != null && resultSpec.offset >0) {
         return true;
      }

      // A max count of 0 also counts as custom; only -1 or null pass.
      if (resultSpec.maxResultCount != null && resultSpec.maxResultCount != -1) {
         return true;
      }

      return false;
   }

   /**
    * A class to easily compile the results for the merged queries.
    */
   private static class MergedResultData {
      /**
       * result item by propval - used to retrieve the generation number.
       */
      final Map<PropertyValue, ResultItem>resultItemByPropVal = new HashMap<PropertyValue, ResultItem>();

      /**
       * Map of object reference to {property name, property value}.
       */
      final Map<Object, Map<String, PropertyValue>> propertyValuesByObjectRef =
         new HashMap<Object, Map<String,PropertyValue>>();

      /**
       * Exceptions, if any, received for any of the reduced (property, object)
       * combinations.
       */
      final Map<ObjectPropertyRequest, Exception> errorByProperty =
         new HashMap<ObjectPropertyRequest, Exception>();

      /**
       * Sometimes we get a result item that has no properties. We're merely
       * putting a reference to these result items so that we return these back
       * to the caller.
       */
      final Map<Object, ResultItem> emptyResultItemByObjectRef =
         new HashMap<Object, ResultItem>();

      /**
       * Adds the values for the combined result. Note that we keep whatever
       * the last property value was.
       *
       * @param querySpec The query which corresponds to the new data
       * @param resultSetInfo The result set info
       */
      void addValues(QuerySpec querySpec, ResultSetInfo resultSetInfo) {
         if (resultSetInfo  == null) {
            return;
         }

         ResultSet resultSet = resultSetInfo.getResultSet();
         if (resultSet == null) {
            return;
         }

         Exception error = resultSet.error;
         if (error != null) {
            // if we received an exception from the source, we will mark each
            // incoming property as being in an error state.

            for (ObjectPropertyRequest objectRequest: getObjectPropertyRequests(querySpec)) {
               // Errors are keyed by the combined query's object and property pairs.
               // getErrorFromMergedResults can then hand each original query only the errors that
               // overlap its own pairs.
               errorByProperty.put(objectRequest, error);
            }
         }

         ResultItem[] resultItems = resultSetInfo.getResultSet().items;
         if (resultItems == null) {
            return;
         }

         for (ResultItem resultItem: resultItems) {
            if (resultItem == null) {
               continue;
            }

            PropertyValue[] propertyValues = resultItem.properties;
            // An item with a null property array is skipped entirely, unlike an empty array, which
            // is kept below.
            if (propertyValues == null) {
               continue;
            }

            if (propertyValues.length == 0) {
               if (resultItem.resourceObject != null) {
                  emptyResultItemByObjectRef.put(resultItem.resourceObject, resultItem);
               }
            } else {
               for (PropertyValue propertyValue: propertyValues) {
                  if (propertyValue == null) {
                     continue;
                  }
                  String propertyName = propertyValue.propertyName;

                  // The key comes from Utils.getResourceObject for this item and value, not
                  // directly from the item's resourceObject field.
                  Object objectReference = Utils.getResourceObject(resultItem, propertyValue);
                  Map<String, PropertyValue> properties = propertyValuesByObjectRef.get(objectReference);
                  if (properties == null) {
                     properties = new HashMap<String, PropertyValue>();
                     propertyValuesByObjectRef.put(objectReference, properties);
                  }
                  // When several reduced queries return the same property for the same object, the
                  // value from whichever entry of the combined map is visited last is kept.
                  properties.put(propertyName, propertyValue);
                  // Remembers the source item so getResultItems can copy its generations.
                  resultItemByPropVal.put(propertyValue, resultItem);
               }
            }
         }
      }
   }

   /**
    * Key used to look up an error corresponding to an object and property
    * pair.
    */
   private static class ObjectPropertyRequest {
      final Object _resourceObject;
      final PropertyRequest _propertyRequest;
      private final int _hashCode;

      ObjectPropertyRequest(Object resourceObject, PropertyRequest propertyRequest) {
         _resourceObject = resourceObject;
         _propertyRequest = propertyRequest;
         _hashCode = getHashCode(_resourceObject, propertyRequest);
      }

      @Override
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         }

         if (!(obj instanceof ObjectPropertyRequest)) {
            return false;
         }

         ObjectPropertyRequest that = (ObjectPropertyRequest) obj;

         if (!ObjectUtil.objectsEqual(this._resourceObject, that._resourceObject)) {
            return false;
         }

         if (!ObjectUtil.objectsEqual(this._propertyRequest, that._propertyRequest)) {
            return false;
         }

         return true;
      }

      @Override
      public int hashCode() {
         return _hashCode;
      }

      private int getHashCode(Object resourceObject, PropertyRequest request) {
         int ret = 17;
         ret = 31 * ret + ObjectUtil.getHashCode(resourceObject);
         ret = 31 * ret + ObjectUtil.getHashCode(request);
         return ret;
      }
   }

   /**
    * Builds the cross product of the query's requested properties and its constrained objects, so
    * 2 properties over 3 objects give 6 keys. A null query or null resource spec gives an empty
    * set.
    */
   private static Set<ObjectPropertyRequest>getObjectPropertyRequests(
         QuerySpec combinedQuery) {
      if (combinedQuery == null) {
         return Collections.emptySet();
      }

      ResourceSpec resourceSpec = combinedQuery.resourceSpec;
      if (resourceSpec == null) {
         return Collections.emptySet();
      }

      Set<PropertyRequest> properties = toPropertyRequests(resourceSpec.propertySpecs);

      Set<Object> resourceObjects = Utils.getConstrainedObjects(resourceSpec.constraint);

      Set<ObjectPropertyRequest> ret = new HashSet<ObjectPropertyRequest>();
      for (PropertyRequest property: properties) {
         for (Object resourceObject: resourceObjects) {
            ret.add(new ObjectPropertyRequest(resourceObject, property));
         }
      }

      return ret;
   }

   /**
    * Collects the errors recorded for the (object, property) pairs of the
    * given query.
    *
    * @param mergedResultData non null result data
    * @param combinedQuery non null reduced query
    *
    * @return null if there are no errors, the single error if only one was
    * found, or a CompositeException of all of them otherwise.
    */
   private static Exception getErrorFromMergedResults(
         MergedResultData mergedResultData, QuerySpec combinedQuery) {
      Map<ObjectPropertyRequest, Exception> errorByProperty = mergedResultData.errorByProperty;
      if (errorByProperty.isEmpty()) {
         return null;
      }

      // Errors are looked up through this query's own pairs, so an error recorded for obj-1 does
      // not reach a query that asked only about obj-2.
      Set<ObjectPropertyRequest> objectPropertyRequests = getObjectPropertyRequests(combinedQuery);
      // A set is used, so one exception recorded under many pairs is reported only once.
      Set<Exception>errors = new HashSet<Exception>();
      for (ObjectPropertyRequest objectPropertyRequest: objectPropertyRequests) {
         Exception error = errorByProperty.get(objectPropertyRequest);
         if (error != null) {
            errors.add(error);
         }
      }

      if (errors.isEmpty()) {
         return null;
      }

      if (errors.size() == 1) {
         return errors.iterator().next();
      }

      return new CompositeException(errors);
   }

   /**
    * Treats a missing property array, any null entry, or any entry equal to
    * GENERATIONS_PROPERTY_SPEC as a generations request. Once this check passes, a transformable
    * query has a non-null property array with no null specs.
    */
   private static boolean isGenerationsSpec(ResourceSpec resourceSpec) {
      PropertySpec[] propertySpecs = resourceSpec.propertySpecs;
      if (propertySpecs == null) {
         return true;
      }

      for (PropertySpec propertySpec: propertySpecs) {
         if (propertySpec == null) {
            return true;
         }

         if (GENERATIONS_PROPERTY_SPEC.equals(propertySpec)) {
            return true;
         }
      }

      return false;
   }
}
