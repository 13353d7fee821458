package com.vmware.vise.data.adapters.core;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.primitives.UnsignedInts;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.SortCriterion;
import com.vmware.cis.data.internal.util.QualifiedProperty;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Attaches clientable sortable values to the result chunk items, courtesy of the {@link ViseQueryExecutor}.
 *
 */
final class RelatedObjectOrderingValues {
   private final ViseQueryExecutor _queryExecutor;

   RelatedObjectOrderingValues(ViseQueryExecutor queryExecutor) {
      _queryExecutor = queryExecutor;
   }

   /**
    * Dispatches queries to acquire the values of sortable, non-core properties. The gathered values are attached to the
    * result chunk.
    *
    * @param coreQueryService
    *           the {@link CoreQueryService}
    * @param resultChunk
    *           the result chunk from the core server
    * @param relatedOrderingInfos
    *           the {@code RelatedOrderingInfo}'s for the non-core, clientable sortable property relations in the result
    *           set
    * @return the enriched result chunk
    */
   CoreResponse.ResultChunk tryToEnrichWithRelatedOrderingInfos(
         CoreQueryService coreQueryService,
         CoreResponse.ResultChunk resultChunk,
         Multimap<String, CoreRequest.RelatedOrderingInfo> relatedOrderingInfos) {
      // Only chunks ordered on the client side need the extra sort columns. Any other chunk, or
      // one with no related ordering infos, is returned as the same instance, unchanged.
      if (!resultChunk.getChunkOrdering().equals(CoreRequest.ChunkOrdering.CLIENT_SIDE) ||
            relatedOrderingInfos.isEmpty()) {
         return resultChunk;
      }

      ResultSet originalResultSet = resultChunk.getCoreResult();
      ResultChunkEnricher resultChunkEnricher = ResultChunkEnricher.of(resultChunk);

      // Related columns are appended in the order of this loop and of the infos under each key, so
      // the column order of the enriched result follows the multimap's iteration order.
      for (String corePropertyWithRelatedSpec : relatedOrderingInfos.keySet()) {

         Multimap<Object, Object> viseResourceObjectsByCoreIds =
               RelatedObjectPropertyValues.gatherRelatedObjectIds(originalResultSet, corePropertyWithRelatedSpec);

         Collection<CoreRequest.RelatedOrderingInfo> relatedOrderingInfoForACoreProperty =
               relatedOrderingInfos.get(corePropertyWithRelatedSpec);

         // Even without related objects the columns and sort criteria are still added, with null
         // in every row, so the sort projection never names a column the result set lacks.
         if (viseResourceObjectsByCoreIds.isEmpty()) {
            // There was null or an empty array as values, we populate the result set with null properties

            populateWithEmptyResultValues(
                  resultChunkEnricher,
                  corePropertyWithRelatedSpec,
                  relatedOrderingInfoForACoreProperty);
         } else {
            // One related query runs per ordering info, not per property; all properties of an
            // info are fetched together.
            for(CoreRequest.RelatedOrderingInfo relatedOrderingInfo : relatedOrderingInfoForACoreProperty) {

               Table<Object, String, Object> coreIdAndRelatedPropertyToValues =
                     gatherRelatedPropertyValues(
                           coreQueryService,
                           viseResourceObjectsByCoreIds,
                           relatedOrderingInfo);

               populateWithResultValues(
                     resultChunkEnricher,
                     corePropertyWithRelatedSpec,
                     relatedOrderingInfo,
                     coreIdAndRelatedPropertyToValues);
            }
         }
      }

      return resultChunkEnricher.getEnrichedResultChunk();
   }

   private void populateWithResultValues(
         ResultChunkEnricher resultChunkEnricher,
         String corePropertyWithRelatedSpec,
         CoreRequest.RelatedOrderingInfo relatedOrderingInfo,
         Table<Object, String, Object> coreIdAndRelatedPropertyToValues) {

      // One column per vise property, in list order. A property absent from the table gives an
      // empty column map and so null in every row.
      for (String relatedProperty : relatedOrderingInfo.viseProperties) {
         // The column name depends on the core property, the relation and the related property, so
         // the same related property name under two relations lands in two columns.
         String coreRelatedPropertyQualified = getRelatedCoreProperty(
               corePropertyWithRelatedSpec,
               relatedOrderingInfo.viseRelation,
               relatedProperty);

         // A view keyed by core id (the item's @modelKey), the same keys as the enricher's row
         // map.
         Map<Object, Object> coreIdToRelatedPropertyValues = coreIdAndRelatedPropertyToValues
               .column(relatedProperty);

         resultChunkEnricher.withResultValues(
               coreRelatedPropertyQualified,
               coreIdToRelatedPropertyValues,
               relatedOrderingInfo.position,
               relatedOrderingInfo.direction);
      }
   }

   /**
    * Queries the vise {@code ProviderFederation} for the clientable related property values.
    *
    * @param coreQueryService
    *           the {@code CoreQueryService}
    * @param coreIdToViseObject
    *           a multimap with the related vise object references as the map keys, and the core ids referring to
    *           them as map values
    * @param relatedOrderingInfo
    *           a {@code RelatedOrderingInfo}
    *
    * @return a table with row keys core ids, column keys vise related property names and cell values the values
    *         of the related properties
    */
   private Table<Object, String, Object> gatherRelatedPropertyValues(
         CoreQueryService coreQueryService,
         Multimap<Object, Object> coreIdToViseObject,
         CoreRequest.RelatedOrderingInfo relatedOrderingInfo) {
      // Each related object is queried once, since the multimap's keySet holds it once however
      // many core items refer to it.
      QuerySpec querySpec = RelatedObjectPropertyValues.buildQueryFor(
            coreIdToViseObject.keySet(),
            relatedOrderingInfo.viseRelation,
            relatedOrderingInfo.viseProperties);

      DynamicProviderResultSet relatedQueryResult = _queryExecutor.execute(coreQueryService, querySpec);

      return gatherRelatedPropertyValues(coreIdToViseObject, relatedQueryResult);
   }

   /**
    * Gathers the related object properties from a query result and into a table.
    *
    * @param coreIdToViseObject
    *           a multimap with the related vise object references as keys and the core ids referring to them as values
    * @param relatedQueryResult
    *           the result from the related properties query
    *
    * @return a table with row keys core ids, column keys vise related property names and cell values the values
    *         of the related properties; an immutable empty Table if
    *         the query has no results
    */
   private Table<Object, String, Object> gatherRelatedPropertyValues(
         Multimap<Object, Object> coreIdToViseObject,
         DynamicProviderResultSet relatedQueryResult) {

      Table<Object, String, Object> targetTable = HashBasedTable.create();

      if (ArrayUtils.isEmpty(relatedQueryResult.items)) {
         // Callers only read from the returned table, so the immutable empty one suffices.
         return ImmutableTable.of();
      }

      for (ResultItem item : relatedQueryResult.items) {
         if (item == null ||
               ArrayUtils.isEmpty(item.properties) ||
               item.resourceObject == null) {
            continue;
         }

         // An item whose resourceObject was not among the queried references gets an empty
         // collection and contributes nothing.
         Collection<Object> coreIds = coreIdToViseObject.get(item.resourceObject);
         for (PropertyValue propertyValue : item.properties) {
            for (Object coreId : coreIds) {
               // Core items sharing a related object each get the value. A property name repeated
               // on one item keeps its last value, since put replaces the cell.
               targetTable.put(coreId, propertyValue.propertyName, propertyValue.value);
            }
         }
      }

      return targetTable;
   }

   /**
    *
    * The enricher is used to join the related information into the result chunk from the Core.
    */
   private static final class ResultChunkEnricher {
      /**
       * Column names of the enriched result. Every append here is matched by exactly one value
       * appended to every row list, which keeps columns and values aligned.
       */
      private final List<String> _properties;

      // A map keyed by the item key. The value of a map is a list of property values
      private final Map<Object, List<Object>> _propertyValuesByItemKey;
      private final CoreResponse.ResultChunk _originalResultChunk;

      // We need quick access to the related sort criteria to insert them exactly at the requested position
      private final Map<Integer, SortCriterion> _relatedSortCriterionsByPosition = new HashMap<>();

      private ResultChunkEnricher(CoreResponse.ResultChunk resultChunk) {
         _originalResultChunk = resultChunk;
         ResultSet originalResultSet = resultChunk.getCoreResult();
         // Copied, so appending related columns leaves the original result set's property list
         // untouched.
         _properties = new ArrayList<>(originalResultSet.getProperties());

         // we have now a copy of the original properties; the related properties are appended later

         // we will map every item key with its property values
         _propertyValuesByItemKey = toPropertyValuesByItemKey(originalResultSet);
      }

      static ResultChunkEnricher of(CoreResponse.ResultChunk coreResultChunk){
         assert coreResultChunk != null;
         return new ResultChunkEnricher(coreResultChunk);
      }

      void withResultValues(String coreRelatedPropertyQualified,
            Map<Object, Object> coreIdToRelatedPropertyValues,
            int position,
            SortCriterion.SortDirection direction) {
         // we now add the related property
         _properties.add(coreRelatedPropertyQualified);

         // we add now the values of the related property
         for (Object itemKey : _propertyValuesByItemKey.keySet()) {
            // Map.get gives null for an item without a related value, so that row still gets its
            // one appended value.
            Object relatedPropertyValue = coreIdToRelatedPropertyValues.get(itemKey);

            // We add the related property values to the data
            // keep in mind that we changed the order of the result properties
            _propertyValuesByItemKey.get(itemKey).add(relatedPropertyValue);
         }

         // initialize the SortClauseProjection for the client properties
         withRelatedSortCriteria(coreRelatedPropertyQualified, position, direction);
      }

      /**
       * Same column and sort bookkeeping as withResultValues, with null as the value in every row.
       */
      void withEmptyResultValues( String coreRelatedPropertyQualified,
         int position,
         SortCriterion.SortDirection direction) {
         // we now add the related property
         _properties.add(coreRelatedPropertyQualified);

         // The related property values are unknown, we populate them with nulls
         for (Object itemKey : _propertyValuesByItemKey.keySet()) {
            // We add the related property values to the data
            // keep in mind that we changed the order of the result properties
            _propertyValuesByItemKey.get(itemKey).add(null);
         }

         // initialize the SortClauseProjection for the client properties
         withRelatedSortCriteria(coreRelatedPropertyQualified, position, direction);
      }

      private void withRelatedSortCriteria(
         String coreRelatedPropertyQualified,
         int position,
         SortCriterion.SortDirection direction
      ) {
         // initialize the SortClauseProjection for the client properties
         // We will use the position metadata to determine the right place
         // when we enrich the core sort criteria.
         SortCriterion sortCriterionForRelatedProperty =
               new SortCriterion(coreRelatedPropertyQualified, direction, true);
         // One criterion per position: a later criterion at the same position replaces the earlier
         // one here, while its column is still added.
         _relatedSortCriterionsByPosition.put(position, sortCriterionForRelatedProperty);
      }

      /**
       * Merges the property values in the  enriched result chunk
       *
       * @return the enriched result chunk
       */
      CoreResponse.ResultChunk getEnrichedResultChunk() {
         // Rows come out in the core result's order because the row map is a LinkedHashMap filled
         // in that order.
         List<List<Object>> mapOfItems = new ArrayList<>();

         // we now add the items again
         for (List<Object> oneMapItem:_propertyValuesByItemKey.values()) {
            mapOfItems.add(oneMapItem);
         }

         ResultSet originalResultSet = _originalResultChunk.getCoreResult();

         // The total count is carried over because enrichment adds columns, never rows.
         ResultSet enrichedResultSet = ResultSet.Builder
               .properties(_properties)
               .items(mapOfItems)
               .totalCount(originalResultSet.getTotalCount())
               .build();

         List<SortCriterion> enrichedSortClauseProjection = mergeSortCriteria(
               _originalResultChunk.getSortClauseProjection(),
               _relatedSortCriterionsByPosition);

         // Apart from the result set and sort projection, the chunk's parts are passed through
         // unchanged.
         return new CoreResponse.ResultChunk(
               enrichedResultSet,
               _originalResultChunk.getReturnByCoreNameMapping(),
               _originalResultChunk.getRelatedValuesByItemKey(),
               _originalResultChunk.getChunkOrdering(),
               enrichedSortClauseProjection);
      }

      /**
       * Positions index the list as it is being built, and each insertion shifts the later
       * entries. For example, [a, b] with a criterion x at position 1 becomes [a, x, b]. A
       * position beyond the current size makes LinkedList.add throw IndexOutOfBoundsException.
       */
      private List<SortCriterion> mergeSortCriteria(
            List<SortCriterion> sortClauseProjection,
            Map<Integer, SortCriterion> relatedSortCriterionsByPosition) {
         // the position of the related sort criteria is relative to the position in the original sort clauses
         List<SortCriterion> enrichedSortClauses = new LinkedList<>(sortClauseProjection);

         for(Integer insertHere : relatedSortCriterionsByPosition.keySet()) {
            SortCriterion sortCriterion = relatedSortCriterionsByPosition.get(insertHere);

            enrichedSortClauses.add(insertHere, sortCriterion);
         }

         return enrichedSortClauses;
      }

      /**
       * Gets a map with the item key as a key and the property values as a value. Important to notice that every item
       * will have its property values in a List, for easy appending.
       * @param originalResultSet the result set from the core
       * @return a map from item key to a list of property values
       */
      private Map<Object, List<Object>> toPropertyValuesByItemKey(ResultSet originalResultSet) {
         // index of the row key, the modelKey
         int modelKeyPropertyIndex = originalResultSet.getProperties().indexOf("@modelKey");

         // Without @modelKey the index is -1 and the first item's get throws. Items with equal
         // model keys collapse into one entry, the later row winning.
         Map<Object, List<Object>> propertyValuesByItemKey = new LinkedHashMap<>(originalResultSet.getItems().size());

         for (ResourceItem originalResourceItem : originalResultSet.getItems()) {
            // A mutable copy of each row, so related values can be appended to it.
            List<Object> propertyValues = new ArrayList<>(originalResourceItem.getPropertyValues());
            propertyValuesByItemKey.put(
                  propertyValues.get(modelKeyPropertyIndex),
                  propertyValues);
         }

         return propertyValuesByItemKey;
      }
   }

   /**
    * Insert null values for the properties that are missing.
    *
    * @param resultChunkEnricher the {@code ResultChunkEnricher}
    *
    * @param corePropertyWithRelatedSpec the vise name of the core property for which we have to enrich result set
    *
    * @param relatedOrderingInfos the ordering infos for this core property
    */
   private void populateWithEmptyResultValues(
         ResultChunkEnricher resultChunkEnricher,
         String corePropertyWithRelatedSpec,
         Collection<CoreRequest.RelatedOrderingInfo> relatedOrderingInfos) {
      // Every property of every info gets a null column, matching what the non-empty path would
      // add.
      for (CoreRequest.RelatedOrderingInfo relatedOrderingInfo : relatedOrderingInfos){
         for(String relatedProperty : relatedOrderingInfo.viseProperties) {
            String coreRelatedPropertyQualified = getRelatedCoreProperty(
                  corePropertyWithRelatedSpec,
                  relatedOrderingInfo.viseRelation,
                  relatedProperty);

            resultChunkEnricher.withEmptyResultValues(
                  coreRelatedPropertyQualified,
                  relatedOrderingInfo.position,
                  relatedOrderingInfo.direction);
         }
      }
   }

   private String getRelatedCoreProperty(
         String predecessorProperty,
         String relation,
         String clientSideProperty) {
      /*
       * The relation and the client side property are encoded as an unsigned hash, so that the resulting
       * name is a syntactically qualified core property.
       */
      HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
      // Relation and property are hashed in this order, so swapping them gives a different hash.
      hashCodeBuilder.append(relation).append(clientSideProperty);
      // UnsignedInts.toLong maps the int hash into 0..4294967295, so the name never carries a
      // minus sign. For example, a hash of -1 becomes 4294967295, and a core property "vm" then
      // yields "vm/@4294967295".
      long relationDigest = UnsignedInts.toLong(hashCodeBuilder.hashCode());

      String relationOfProperties = predecessorProperty + "/@" + relationDigest;
      // Checked only when assertions are enabled.
      assert QualifiedProperty.isSyntacticallyQualified(relationOfProperties);

      return relationOfProperties;
   }
}
