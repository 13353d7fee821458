package com.vmware.vise.data.adapters.core;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

/**
 * Querying the values of properties that do not originate from the Core Server, requires issuing
 * reverse relation queries. The latter in turn require that we have the relation to reach the related object from
 * the starting query object. That is why this component provides functionality to extract the starting point
 * of the reverse relation query from the non-core properties requested by the client.
 *
 * The usage of this component is three step:
 * 1. Extract the {@code ResourceReference}'s from the starting query results.
 * 2. Construct query specs that will eventually give us the property values of related objects using the
 * relation, that is mentioned in the client property.
 * 3. Execute the queries and gather the results.
 */

final class RelatedObjectPropertyValues {
   private final ViseQueryExecutor _queryExecutor;

   RelatedObjectPropertyValues(ViseQueryExecutor queryExecutor) {
      _queryExecutor = queryExecutor;
   }

   /**
    * Returns {@link PropertyValue}'s referenced by some relation (from the given core property ResultSet).
    * The properties are gathered using {@link CoreRequest.RelatedPropertyInfo#viseRelation}.
    *
    * @param coreQueryService
    *           used to issue the queries for obtaining the related property values
    * @param coreResultSet
    *           the (extra column added) result set for whom the related properties must be retrieved
    * @param relatedObjectsPerCoreProperty
    *           for each property in the {@code coreResultSet} (published from the Core server)
    *           that is equipped with related properties, a collection of {@link CoreRequest.RelatedPropertyInfo}
    *           holding the required metadata to go from the core property to the related object.
    *
    * @return a multimap with the @modelKey's of the core items as the keys of the multimap, and the
    *         {@link PropertyValue}'s of the related properties related to that key as values.
    *         Returns an empty map if there are no related properties requested.
    */
   Multimap<Object, PropertyValue> gatherRelatedPropertyValues(
         CoreQueryService coreQueryService,
         ResultSet coreResultSet,
         Multimap<String, CoreRequest.RelatedPropertyInfo> relatedObjectsPerCoreProperty) {

      // Checked only when assertions are enabled.
      assert coreQueryService != null;
      assert coreResultSet != null;
      assert relatedObjectsPerCoreProperty != null;

      if (relatedObjectsPerCoreProperty.isEmpty()) {
         // Immutable when nothing is requested. Otherwise a mutable HashMultimap is returned,
         // which may still be empty.
         return ImmutableMultimap.of();
      }

      // A HashMultimap stores an equal key and value pair only once.
      Multimap<Object, PropertyValue> relatedPropertyValues = HashMultimap.create();

      for (String corePropertyWithRelatedSpec : relatedObjectsPerCoreProperty.keySet()) {
         // keys are the related vise objects
         // values are the @modelKey's of the core items referring to them
         Multimap<Object, Object> viseResourceObjectsByCoreIds = gatherRelatedObjectIds(
               coreResultSet,
               corePropertyWithRelatedSpec);

         // skip if the core  ResultSet did not return the related property to use
         if (viseResourceObjectsByCoreIds.isEmpty()) {
            continue;
         }

         Collection<CoreRequest.RelatedPropertyInfo> relatedObjectsForCoreProperty =
               relatedObjectsPerCoreProperty.get(corePropertyWithRelatedSpec);

         // Distinct related objects, so each is named once in the query however many items refer
         // to it.
         Set<Object> relatedViseResourceObjects = viseResourceObjectsByCoreIds.keySet();

         for (CoreRequest.RelatedPropertyInfo relatedObjects : relatedObjectsForCoreProperty) {
            // Turned into an array for the varargs parameter of buildQueryFor.
            String[] viseProperties = relatedObjects.viseProperties.toArray(
                  new String[relatedObjects.viseProperties.size()]);
            QuerySpec relationQuerySpec = buildQueryFor(
                  relatedViseResourceObjects,
                  relatedObjects.viseRelation,
                  viseProperties);

            DynamicProviderResultSet relatedQueryResult = _queryExecutor.execute(
                  coreQueryService,
                  relationQuerySpec);

            // Map the related object properties back to the core items referring to the related objects
            gatherRelatedPropertyValues(relatedPropertyValues, viseResourceObjectsByCoreIds, relatedQueryResult);
         }
      }

      return relatedPropertyValues;
   }

   /**
    * Gathers the related object properties from a query result and into a multimap.
    *
    * @param relatedPropertyValues
    *           a multimap to put the related property values for the core ids
    *
    * @param viseResourceObjectsByCoreIds
    *           a multimap with the related vise objects as keys and the core ids referring to them as values
    *
    * @param relatedQueryResult
    *           the result from the related properties query
    */
   private void gatherRelatedPropertyValues(
         Multimap<Object, PropertyValue> relatedPropertyValues,
         Multimap<Object,Object> viseResourceObjectsByCoreIds,
         DynamicProviderResultSet relatedQueryResult) {

      if (ArrayUtils.isEmpty(relatedQueryResult.items)) {
         // related query returned no items
         return;
      }

      for (ResultItem resultItem : relatedQueryResult.items) {
         // the query might return null items
         if (resultItem == null ||
               ArrayUtils.isEmpty(resultItem.properties) ||
               resultItem.resourceObject == null) {
            // nothing to extract from the item
            continue;
         }

         // Only items whose resourceObject is one of the queried references map back to core ids;
         // any other gets an empty collection.
         Collection<Object> coreIdsFromVM = viseResourceObjectsByCoreIds.get(resultItem.resourceObject);

         for (PropertyValue propertyValue: resultItem.properties) {
            for(Object coreIdFromVM: coreIdsFromVM){
               relatedPropertyValues.put(coreIdFromVM, propertyValue);
            }
         }
      }
   }

   /**
    *
    * @param relatedObjectRefs
    *           the resource references from which the relation is followed
    * @param relationStringPathToRelatedObject
    *           the relation to be used to reach the related objects from the #relatedObjectRefs, for example:
    *           Given a vm, and a relationStringPathToRelatedObject of "Host;", the related objects would be the
    *           related hosts.
    * @param viseProperties
    *           the properties to retrieve on the related objects
    * @return a {@link QuerySpec} that applies #relationStringPathToRelatedObject on the #relatedObjectRefs and
    *           requests #viseProperties on the related objects.
    */
   static QuerySpec buildQueryFor(
         Collection<Object> relatedObjectRefs,
         String relationStringPathToRelatedObject,
         String... viseProperties) {

      // The relation goes on the property spec, not the constraint, so result items stay keyed by
      // the given references. Callers rely on this to match items back by resourceObject.
      Constraint relationCentricConstraint = QueryUtil
            .combineIntoSingleConstraint(relatedObjectRefs.toArray(), Conjoiner.OR);

      PropertySpec propertySpec = new PropertySpec();
      propertySpec.relation = relationStringPathToRelatedObject;
      propertySpec.propertyNames = viseProperties;

      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint = relationCentricConstraint;
      resourceSpec.propertySpecs = new PropertySpec[] {propertySpec};

      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = resourceSpec;
      return querySpec;
   }

   /**
    * Gathers all values of the #corePropertyWithRelatedSpec property, if any, from the ResourceItem's in the
    * result set.
    *
    * @return a multimap from each related object id to the @modelKey's of the items referring to it.
    */
   static Multimap<Object, Object> gatherRelatedObjectIds(
         ResultSet coreResultSet,
         final String corePropertyWithRelatedSpec) {
      int relatedObjectIndex = coreResultSet.getProperties().indexOf(corePropertyWithRelatedSpec);
      // If @modelKey is missing this is -1, and the get below throws once any item has a non-null
      // related value.
      int rowKeyIndex = coreResultSet.getProperties().indexOf("@modelKey");

      if(relatedObjectIndex == -1) {
         // the core did not return the related property
         return ImmutableMultimap.of();
      }

      // Keys are related object ids and values the @modelKeys of items referring to them; several
      // items may share one key.
      Multimap<Object, Object> relatedObjectIds = HashMultimap.create();

      for (ResourceItem coreResourceItem : coreResultSet.getItems()) {
         Object value = coreResourceItem.getPropertyValues().get(relatedObjectIndex);

         if(value == null) {
            continue;
         }

         // of an array value only the first element is used
         if(value.getClass().isArray()) {
            // An empty array counts as no related object, the same as null.
            if(Array.getLength(value) == 0) {
               continue;
            }
            // Array.get also boxes elements of primitive arrays.
            value = Array.get(value, 0);
         }

         relatedObjectIds.put(value, coreResourceItem.getPropertyValues().get(rowKeyIndex));
      }

      return relatedObjectIds;
   }
}
