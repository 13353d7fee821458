/*
 * Merges the per-provider result sets of each query into a single result set. Items from all
 * providers are grouped by the uid from ObjectReferenceService, in the order each uid is first
 * seen; each group becomes one item whose properties combine the first primary value per name with
 * deduplicated related-object values, and whose generations keep the lowest value per key. Matched
 * counts are summed, facet values are unioned per property spec and sorted, and provider errors
 * are flattened into one exception or a CompositeException. Sorted and paged flags survive only
 * when all merged items came from a single provider result set.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.core.model.IdentifiableGenerationNumber;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.FacetValue;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.FacetItemComparator;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides functionality to merge result items and their properties.
 *
 */
final class ResultsMerger {

   private final MetadataServiceRegistryInternal _metadataServiceRegistry;
   private final ObjectReferenceService _objectReferenceService;
   /**
    * Orders related property values by name, then by uid, so that mergeProperties can keep them in
    * a sorted list and find duplicates by binary search.
    */
   private final Comparator<PropertyValue> _propertyValueComparator;

   public ResultsMerger(MetadataServiceRegistryInternal metadataServiceRegistry,
                        ObjectReferenceService objectReferenceService) {
      _metadataServiceRegistry = metadataServiceRegistry;
      _objectReferenceService = objectReferenceService;
      _propertyValueComparator = new PropertyValueComparator(objectReferenceService);
   }

   /**
    * Merges the ResultSetInfo objects contained in {@code resultsPerQuery}.
    *
    * @param resultsPerQuery the results for multiple queries. They can contain
    * other information about the queries that were executed to get these results.
    *
    * @return the merged ResultSets by QuerySpec, or null if
    * {@code resultsPerQuery} is null.
    */
   Map<QuerySpec, ResultSetInfo> mergeResultsPerQuery(
         Map<QuerySpec, List<ResultSetInfo>> resultsPerQuery) {
      if (resultsPerQuery == null) {
         return null;
      }

      // Keys are compared by reference, so lookups must use the same QuerySpec instances as in
      // resultsPerQuery, and two equal but distinct specs stay separate entries.
      Map<QuerySpec, ResultSetInfo> mergedResultsPerQuery =
         new IdentityHashMap<QuerySpec, ResultSetInfo>();
      for (QuerySpec specificQuery : resultsPerQuery.keySet()) {
         List<ResultSetInfo> resultsPerSpecificQuery =
            resultsPerQuery.get(specificQuery);
         mergedResultsPerQuery.put(
               specificQuery,
               mergeResults(specificQuery, resultsPerSpecificQuery));
      }

      return mergedResultsPerQuery;
   }

   /**
    * Merges the ResultSetInfo objects contained in {@code resultsPerQueryByProvider}.
    *
    * @param resultsPerQueryByProvider the results of a single query, as returned
    * by the different providers.
    *
    * @return the merged ResultSetInfo. Not null.
    */
   ResultSetInfo mergeResults(QuerySpec querySpec,
                                    List<ResultSetInfo> resultsPerQueryByProvider) {
      // An empty or null list gives an empty result info rather than null, matching the documented
      // non-null return.
      if (resultsPerQueryByProvider == null || resultsPerQueryByProvider.size() == 0) {
         return ResultSetInfo.newEmptyResultSetInfo();
      }

      // Insertion order of uids is kept, so merged items follow the order in which each uid first
      // appears across providers.
      Map<String, List<ResultItem>> mergedItemsByUid =
         new LinkedHashMap<String, List<ResultItem>>();
      int totalObjectsPerQuery = 0;

      List<Exception> aggregatedExceptions = new ArrayList<Exception>();
      // Only result sets that contributed at least one new uid are recorded, and the set's size
      // decides the flags. Example: if provider B only repeats uids already returned by provider
      // A, the set holds only A, and A's sorted and paged flags carry over.
      Set<ResultSetInfo> allResultItemsRSets = new HashSet<ResultSetInfo>();
      // key - property spec; values - set of facet values (the same facet info
      // might have been returned by different providers). This way facet
      // duplicates from different providers will not reflect on clients
      Map<PropertySpec, Set<FacetValue>> facetValuesPerPropSpec =
         new LinkedHashMap<PropertySpec, Set<FacetValue>>();
      for (ResultSetInfo extendedRSet : resultsPerQueryByProvider) {
         if (extendedRSet == null) {
            continue;
         }

         ResultSet resultSet = extendedRSet.getResultSet();
         if (resultSet.error != null) {
            addException(resultSet.error, aggregatedExceptions);
         }

         addToFacetsByPropSpec(facetValuesPerPropSpec, resultSet.facets);

         // A missing count is filled in from the item count (0 when there are no items) and
         // written back to the provider's result set. Example: totals 5 and null-with-3-items sum
         // to 8; an object returned by two providers is counted by both.
         if (resultSet.totalMatchedObjectCount == null) {
            resultSet.totalMatchedObjectCount =
               (resultSet.items != null ? resultSet.items.length : 0);
         }
         totalObjectsPerQuery += resultSet.totalMatchedObjectCount;
         ResultItem[] items = resultSet.items;
         if (items == null) {
            continue;
         }
         for (ResultItem item : items) {
            // Items whose uid is null are all grouped under the single null key.
            String uid = _objectReferenceService.getUid(item.resourceObject);
            List<ResultItem> objectList = mergedItemsByUid.get(uid);
            if (objectList == null) {
               objectList = new ArrayList<ResultItem>();
               mergedItemsByUid.put(uid, objectList);

               // this will ensure the items order is maintained for the same
               // result set
               allResultItemsRSets.add(extendedRSet);
            }
            objectList.add(item);

         }
      }

      ResultSet mergedResultSet = new ResultSet();
      mergedResultSet.totalMatchedObjectCount = totalObjectsPerQuery;
      mergedResultSet.queryName = querySpec.name;

      List<FacetInfo> finalAggregatedFacets =
         getAggregatedFacets(facetValuesPerPropSpec);
      for (FacetInfo facet : finalAggregatedFacets) {
         // ordering matters!
         Arrays.sort(facet.facetValues, new FacetItemComparator());
      }

      FacetInfo[] facetsArr = finalAggregatedFacets
         .toArray(new FacetInfo[0]);
      mergedResultSet.facets = facetsArr;

      // A single exception is passed through unchanged, and several are wrapped; because
      // addException flattens composites, the wrapper never nests another composite.
      if (aggregatedExceptions.size() > 0) {
         mergedResultSet.error =
            aggregatedExceptions.size() > 1
                  ? new CompositeException(aggregatedExceptions)
                  : aggregatedExceptions.get(0);
      }

      // Requires querySpec.resourceSpec and its propertySpecs to be non-null.
      Set<String> primaryObjOrderedPropertyNames =
         getPrimaryPropertyOrder(querySpec.resourceSpec.propertySpecs);
      List<ResultItem> flattenedResultItems =
         new ArrayList<ResultItem>();

      for (String uid : mergedItemsByUid.keySet()) {
         List<ResultItem> resultItems = mergedItemsByUid.get(uid);
         if (resultItems == null || resultItems.size() == 0) {
            continue;
         }
         // The first item's resource object represents the whole uid group.
         Object resourceObject = resultItems.get(0).resourceObject;

         ResultItem mergedItem = new ResultItem();
         mergedItem.resourceObject = resourceObject;
         mergedItem.currentGenerations = getLowestGeneration(resultItems);
         mergedItem.properties =
            mergeProperties(resultItems, primaryObjOrderedPropertyNames);

         flattenedResultItems.add(mergedItem);
      }

      mergedResultSet.items =
         flattenedResultItems.toArray(new ResultItem[0]);

      // The flags come from the provider result sets that contributed items, not from the merged
      // set itself.
      return ResultSetInfo.getResultSetInfo(
            mergedResultSet,
            isSorted(allResultItemsRSets), isPaged(allResultItemsRSets));
   }

   /**
    * Collects the names requested for the queried object itself, meaning specs with no relation,
    * in declaration order and without duplicates. Example: "name.@formatted" and "name" both
    * become the single entry "name". Only these names appear among the merged primary properties.
    */
   private Set<String> getPrimaryPropertyOrder(PropertySpec[] propertySpecs) {
      Set<String> orderedValues = new LinkedHashSet<String>();
      for (PropertySpec propSpec : propertySpecs) {
         if (StringUtil.isNullOrEmpty(propSpec.relation)) {
            String[] propNames = propSpec.propertyNames;
            // propertyNames must be non-null for each spec without a relation.
            for (String pname : propNames) {
               // strip the formatted suffix from the property name
               pname = Utils.stripIfEndsWith(pname, ".@formatted");
               orderedValues.add(pname);
            }
         }
      }

      return orderedValues;
   }

   private List<FacetInfo> getAggregatedFacets(
         Map<PropertySpec, Set<FacetValue>> facetValuesPerPropSpec) {
      List<FacetInfo> finalAggregatedFacets = new ArrayList<FacetInfo>();

      for (Map.Entry<PropertySpec, Set<FacetValue>> propSpecFacetValues : facetValuesPerPropSpec
         .entrySet()) {
         FacetInfo aggregatedFacet = new FacetInfo();
         aggregatedFacet.propSpec = propSpecFacetValues.getKey();

         Set<FacetValue> aggregatedValues = propSpecFacetValues.getValue();
         aggregatedFacet.facetValues =
            aggregatedValues.toArray(new FacetValue[0]);

         finalAggregatedFacets.add(aggregatedFacet);
      }
      return finalAggregatedFacets;
   }

   private void addToFacetsByPropSpec(
         Map<PropertySpec, Set<FacetValue>> facetValuesPerPropSpec,
         FacetInfo[] facetInfos) {
      if (facetInfos == null) {
         return;
      }

      for (FacetInfo facetInfo : facetInfos) {
         // Grouping relies on PropertySpec equality, and the HashSet drops FacetValue duplicates
         // by equality; facetValues must be non-null.
         if (facetValuesPerPropSpec.containsKey(facetInfo.propSpec)) {
            facetValuesPerPropSpec.get(facetInfo.propSpec).addAll(
                  Arrays.asList(facetInfo.facetValues));
         } else {
            facetValuesPerPropSpec.put(facetInfo.propSpec,
                  new HashSet<FacetValue>(Arrays.asList(facetInfo.facetValues)));
         }
      }
   }

   /**
    * Example: zero sets give true, one set gives its own flag, and two or more give false because
    * their items are interleaved by uid.
    */
   private boolean isSorted(Collection<ResultSetInfo> rsetInfoList) {
      assert rsetInfoList != null;

      if (rsetInfoList.isEmpty()) {
         // no items to sort
         return true;
      }

      return rsetInfoList.size() > 1
            ? false
            : rsetInfoList.iterator().next().isSorted();
   }

   /**
    * Follows the same zero, one, or many rule as isSorted, applied to the paged flag.
    */
   private boolean isPaged(Collection<ResultSetInfo> rsetInfoList) {
      assert rsetInfoList != null;

      if (rsetInfoList.isEmpty()) {
         // paging was not required
         return true;
      }

      return rsetInfoList.size() > 1
            ? false
            : rsetInfoList.iterator().next().isPaged();
   }

   /**
    * Recursively unwraps nested composites, so the list ends up holding only non-composite
    * exceptions in encounter order.
    */
   private void addException(Exception exception,
                             List<Exception> aggregatedExceptions) {
      if (exception instanceof CompositeException) {
         for (Exception ex : ((CompositeException) exception).getExceptions()) {
            addException(ex, aggregatedExceptions);
         }
      } else {
         aggregatedExceptions.add(exception);
      }
   }

   /**
    * Merges the properties of the provided list of {@code ResultItem}-s.
    * @param resultItems the items to merge; null is returned if null or empty
    */
   private PropertyValue[] mergeProperties(List<ResultItem> resultItems,
                                                 Set<String> primaryObjOrderedPropertyNames) {
      if (resultItems == null || resultItems.isEmpty()) {
         return null;
      }

      Map<String, PropertyValue> primaryProperties =
         new HashMap<String, PropertyValue>();
      List<PropertyValue> allRelatedProperties = null;
      // The following assertion is mostly done in order to validate that clients
      // don't mix data from different objects (they just don't have means to do so)
      Object primaryRObject = null;

      // Note: the properties contained in 'resultItems' include both the
      // properties of the primary queried object, and any related object properties
      // that might have been requested.
      // The 'primaryProperties' map keeps the primary object properties; the
      // 'allRelatedProperties' is a sorted list that keeps track of the
      // properties of the related object(s) (based on the resource object id).
      // The following algorithm keeps the first primary object properties for
      // each property name and all related properties, that it sees among
      // 'resultItems'
      for (ResultItem item : resultItems) {
         // The first item's resource object becomes the reference; the assertion then checks that
         // every item has the same uid as it.
         if(primaryRObject == null){
            primaryRObject = item.resourceObject;
         }
         assert _objectReferenceService.getUid(primaryRObject) == null
                || _objectReferenceService.getUid(primaryRObject).equals(_objectReferenceService.getUid(item.resourceObject));
         if (item.properties == null) {
            continue;
         }

         for (PropertyValue propertyValue : item.properties) {
            if(propertyValue == null) {
               continue;
            }

            Object relatedResObject = propertyValue.resourceObject;
            String propName = propertyValue.propertyName;

            // A property with no resource object, or with the primary object as its resource
            // object, belongs to the primary object; only the first value seen for each name is
            // kept, and later providers' duplicates are dropped.
            if (relatedResObject == null
                  || relatedResObject.equals(primaryRObject)) {
               PropertyValue primaryPropertyValue =
                  primaryProperties.get(propName);
               if (primaryPropertyValue == null) {
                  primaryProperties.put(propName, propertyValue);
               }
               continue;
            }

            // Related values are kept in comparator order. A non-negative binarySearch result
            // means a value with the same name and uid is already present, and the new value is
            // dropped. Example: for [a/u1, c/u1], inserting b/u1 returns -2, giving insertIndex 1.
            if (allRelatedProperties == null) {
               allRelatedProperties =
                  new ArrayList<PropertyValue>();
               allRelatedProperties.add(propertyValue);
            } else {
               int index = Collections.binarySearch(
                     allRelatedProperties,
                     propertyValue,
                     _propertyValueComparator);
               if (index < 0) {
                  int insertIndex = -(index + 1);
                  if(insertIndex >= allRelatedProperties.size()) {
                     allRelatedProperties.add(propertyValue);
                  } else {
                     allRelatedProperties.add(insertIndex, propertyValue);
                  }
               }
            }
         }

      }

      return getOrderedProperties(primaryObjOrderedPropertyNames, primaryProperties,
            allRelatedProperties);
   }

   /**
    * Related properties come first, in comparator order, followed by primary properties in
    * requested-name order; primary values whose names were not requested are dropped.
    */
   private PropertyValue[] getOrderedProperties(
         Set<String> primaryObjOrderedPropertyNames,
         Map<String, PropertyValue> primaryProperties,
         List<PropertyValue> allRelatedProperties) {
      List<PropertyValue> mergedProps =
         new ArrayList<PropertyValue>();

      // related properties shall be placed first
      if (allRelatedProperties != null) {
         for (PropertyValue relItem : allRelatedProperties) {
            mergedProps.add(relItem);
         }
      }

      // primary properties shall be placed last
      for (String orderedPropName : primaryObjOrderedPropertyNames) {
         PropertyValue propertyValue = primaryProperties.get(orderedPropName);
         if (propertyValue != null) {
            mergedProps.add(propertyValue);
         }
      }

      return mergedProps
            .toArray(new PropertyValue[mergedProps.size()]);
   }

   private class PropertyValueComparator implements Comparator<PropertyValue> {
      private final ObjectReferenceService _objectReferenceService;

      public PropertyValueComparator(ObjectReferenceService objectReferenceService) {
         _objectReferenceService = objectReferenceService;
      }

      @Override
      public int compare(PropertyValue pItem1, PropertyValue pItem2) {

         // propertyName must be non-null on both values.
         int cmp = pItem1.propertyName.compareTo(pItem2.propertyName);
         if (cmp == 0) {
            String uid1 = _objectReferenceService.getUid(pItem1.resourceObject);
            String uid2 = _objectReferenceService.getUid(pItem2.resourceObject);
            // Values whose uid is null sort before all values with a uid for the same property
            // name.
            if(uid1 == null && uid2 == null) {
               return 0;
            }
            if(uid1 == null) {
               return -1;
            }
            if(uid2 == null) {
               return 1;
            }

            // Note: the order by uid has no semantic meaning,
            // but is sufficient to help with merging related properties
            cmp = uid1.compareTo(uid2);
         }
         return cmp;
      }
   }

   public class ResultsMergerException extends RuntimeException {
      private static final long serialVersionUID = 1L;

      public ResultsMergerException(String message, Throwable cause) {
         super(message, cause);
      }

      public ResultsMergerException(String message) {
         super(message);
      }
   }

   /**
    * Keeps the lowest generation per key across all items. Example: {k:5} and {k:3, j:7} yield k:3
    * and j:7. Entries with a null key are skipped, and the output order follows Hashtable
    * iteration, which is unspecified.
    */
   private IdentifiableGenerationNumber[] getLowestGeneration(List<ResultItem> items){
      if(items ==  null || items.isEmpty()){
         return null;
      }
      Hashtable<String, Long> gens = new Hashtable<String, Long>();

      for(ResultItem rItem:items){
         if(rItem.currentGenerations == null){
            continue;
         }
         for(int i=0;i<rItem.currentGenerations.length;i++){
            if(rItem.currentGenerations[i].key == null){
               continue;
            }
            Long curGen = gens.get(rItem.currentGenerations[i].key);
            // A key seen for the first time is stored; after that it is replaced only by a
            // strictly smaller value.
            if(curGen == null || (curGen!=null && rItem.currentGenerations[i].value < curGen)){
               gens.put(rItem.currentGenerations[i].key, rItem.currentGenerations[i].value);
            }
         }
      }

      IdentifiableGenerationNumber[] retVal = new IdentifiableGenerationNumber[gens.size()];
      int idx = 0;
      for(Map.Entry<String, Long> en:gens.entrySet()){
         retVal[idx] = IdentifiableGenerationNumber.newInstance(en.getKey(), en.getValue());
         idx++;
      }

      return retVal;
   }
}
