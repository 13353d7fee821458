package com.vmware.vise.data.adapters.core;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.SortCriterion;
import com.vmware.cis.data.internal.provider.merge.DefaultItemComparator;
import com.vmware.cis.data.internal.provider.util.ResourceItemUtil;
import com.vmware.cis.data.internal.util.PropertyUtil;
import com.vmware.vise.data.adapters.core.CoreRequest.ChunkOrdering;
import com.vmware.vise.data.adapters.core.CoreResponse.ResultChunk;
import com.vmware.vise.data.adapters.core.ResultChunkIteration.ResultChunkItem;
import com.vmware.vise.data.adapters.core.ResultChunkIteration.ResultChunkItemComparator;
import com.vmware.vise.data.adapters.core.ResultChunkIteration.ResultChunkIterator;
import com.vmware.vise.data.adapters.core.translator.cornercase.NamePropertyValueConverter;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts from core data responses to Data Access Service responses.
 */
public final class ResponseConverter {

   private static final Logger logger = LoggerFactory.getLogger(ResponseConverter.class);

   /**
    * Converts the specified response to the DAS result.
    * <p>
    * The returned result contains the items of the {@code coreResponse}. The
    * {@code facetInfos} are passed through without any conversion.
    */
   public DynamicProviderResultSet toViseResponse(String queryName, CoreResponse coreResponse,
         List<FacetInfo> facetInfos, Exception error) {

      // Chunks with no items, or a response limit of 0, still count toward the total. They only
      // contribute no items to the stream.
      logger.debug("ResponseConverter.toViseResponse for query `{}' : {}", queryName, coreResponse);

      // Computed over all chunks up front, because one unordered chunk turns off sorting and
      // paging for the whole response.
      final ChunkOrdering combinedOrdering = determineCombinedOrdering(coreResponse);
      int numTotalMatchedItems = 0;

      List<Iterator<ResultChunkItem>> chunkIterators = new ArrayList<Iterator<ResultChunkItem>>();
      for (ResultChunk chunkResult : coreResponse.getResultChunks()) {

         final ResultSet chunkCoreResult = chunkResult.getCoreResult();

         // Summed before the item check, so the total reflects matches across every chunk, not the
         // returned page.
         numTotalMatchedItems += getTotalCount(chunkCoreResult);

         if (chunkCoreResult.getItems().size() > 0 && coreResponse.getLimit() != 0) {

            // chunks that must be sorted locally are sorted here before merging
            final ResultChunk scannedChunk;

            // A client-side chunk is sorted only when the merge will use ordering. Under NONE it
            // is concatenated as returned.
            if (chunkResult.getChunkOrdering() == ChunkOrdering.CLIENT_SIDE && combinedOrdering != ChunkOrdering.NONE) {

               scannedChunk = sortAtClientSide(chunkResult);
            } else {
               scannedChunk = chunkResult;
            }

            /*
             * Create an iterator per chunk and then merge them into a result
             * stream.
             */
            ResultChunkIterator chunkIterator = new ResultChunkIterator(scannedChunk);
            chunkIterators.add(chunkIterator);
         }
      }

      final Iterator<ResultChunkItem> rawStream;
      final boolean isPaging;
      // Under NONE the response offset and limit are not applied here, and the result reports
      // neither paged nor sorted.
      if (combinedOrdering == ChunkOrdering.NONE) {
         // unsorted chunks are simply concatenated without paging
         rawStream = Iterators.concat(chunkIterators.iterator());
         isPaging = false;
      } else {
         rawStream = mergeAndApplyPaging(coreResponse, chunkIterators);
         isPaging = true;
      }

      final Iterator<ResultItem> transformed = Iterators.transform(rawStream,
            new Function<ResultChunkItem, ResultItem>() {

               @Override
               public ResultItem apply(ResultChunkItem input) {
                  final ResultItem viseResultItem = toViseResultItem(input);
                  return viseResultItem;
               }
            });

      final DynamicProviderResultSet result = createViseResult(queryName);
      result.totalMatchedObjectCount = numTotalMatchedItems;
      // The stream is lazy: merging, offset, limit and conversion all run while this array is
      // filled.
      result.items = Iterators.toArray(transformed, ResultItem.class);
      // facetInfos must not be null.
      result.facets = facetInfos.toArray(new FacetInfo[facetInfos.size()]);
      result.paged = isPaging;
      result.sorted = isPaging;
      result.error = error;

      return result;
   }

   /**
    * Precedence is NONE over CLIENT_SIDE over SORTED. For example {SORTED, CLIENT_SIDE} gives
    * CLIENT_SIDE. No chunks at all gives SORTED.
    */
   private ChunkOrdering determineCombinedOrdering(CoreResponse coreResponse) {

      boolean hasNone = false;
      boolean hasClient = false;

      for (final ResultChunk chunkResult : coreResponse.getResultChunks()) {

         final ChunkOrdering chunkOrdering = chunkResult.getChunkOrdering();
         switch (chunkOrdering) {

         case NONE:
            hasNone = true;
            break;

         case CLIENT_SIDE:
            hasClient = true;
            break;

         case SORTED:
            break;

         default:
            throw new IllegalStateException("BUG: unexpectdd chunkOrdering = " + chunkOrdering);
         }

      }

      final ChunkOrdering result;
      if (hasNone) {
         result = ChunkOrdering.NONE;
      } else if (hasClient) {
         result = ChunkOrdering.CLIENT_SIDE;
      } else {
         result = ChunkOrdering.SORTED;
      }
      return result;
   }

   /**
    * Returns a new chunk marked SORTED that keeps the source chunk's mappings, related values and
    * sort projection.
    */
   private ResultChunk sortAtClientSide(final ResultChunk chunk) {

      ResultSet chunkResult = chunk.getCoreResult();

      chunkResult = sortAtClientSide(chunkResult, chunk.getSortClauseProjection());

      final ResultChunk result = new ResultChunk(chunkResult, chunk.getReturnByCoreNameMapping(),
            chunk.getRelatedValuesByItemKey(), ChunkOrdering.SORTED, chunk.getSortClauseProjection());
      return result;
   }

   /**
    * The sort clause must not be empty. sortedCopy is stable, so equal items keep their core
    * order, and the total count is carried over unchanged.
    */
   private ResultSet sortAtClientSide(ResultSet chunkResult, List<SortCriterion> sortClause) {
      assert !sortClause.isEmpty();

      List<ResourceItem> chunkItems = chunkResult.getItems();

      final DefaultItemComparator resourceItemComparator = new DefaultItemComparator(chunkResult.getProperties(),
            sortClause);

      chunkItems = Ordering.from(resourceItemComparator).sortedCopy(chunkItems);

      ResultSet result = ResultSet.Builder.properties(chunkResult.getProperties())
            .items(ResourceItemUtil.getValues(chunkItems)).totalCount(chunkResult.getTotalCount()).build();
      return result;
   }

   /**
    * Every iterator must already yield items in sort order, because mergeSorted only interleaves
    * sorted inputs. A single iterator is used as is. The offset is skipped before the limit
    * applies, so offset 10 with limit 5 yields merged items 11 to 15. An offset past the end
    * yields nothing, and a limit of 0 or less leaves the stream unbounded.
    */
   private Iterator<ResultChunkItem> mergeAndApplyPaging(CoreResponse coreResponse,
         List<Iterator<ResultChunkItem>> chunkIterators) {

      /* merge */
      Iterator<ResultChunkItem> rawStream;

      if (chunkIterators.size() == 1) {

         rawStream = chunkIterators.get(0);

      } else {

         ResultChunkItemComparator resultItemComparator = new ResultChunkItemComparator();
         rawStream = Iterators.mergeSorted(chunkIterators, resultItemComparator);

      }

      /* offset */
      Iterators.advance(rawStream, coreResponse.getOffset());

      /* limit */
      if (coreResponse.getLimit() > 0) {
         rawStream = Iterators.limit(rawStream, coreResponse.getLimit());
      }

      return rawStream;
   }

   /**
    * For example, a null totalCount with 7 items counts as 7.
    */
   private static int getTotalCount(ResultSet coreResult) {
      /*
       * The totalCount may be missing; the number of items is used instead.
       */
      final int result = (coreResult.getTotalCount() != null) ? coreResult.getTotalCount()
            : coreResult.getItems().size();
      return result;
   }

   /**
    * Converts the specified {@code error} into a DAS response. This
    * method should be invoked when the data query failed and the error should
    * be passed to the client.
    */
   public DynamicProviderResultSet toViseResponse(String queryName, RuntimeException error) {

      final DynamicProviderResultSet result = createViseResult(queryName);
      result.error = error;
      return result;
   }

   /**
    * Creates a DAS {@code DynamicProviderResultSet} with the specified
    * {@code queryName}. No other property is set.
    */
   private DynamicProviderResultSet createViseResult(String queryName) {
      final DynamicProviderResultSet result;

      result = new DynamicProviderResultSet();
      result.queryName = queryName;
      return result;
   }

   private ResultItem toViseResultItem(ResultChunkItem chunkItem) {
      return toViseResultItem(chunkItem.getResourceItem(), chunkItem.getItemType(),
            chunkItem.getSourceChunk().getCoreResult(), chunkItem.getSourceChunk().getReturnByCoreNameMapping(),
            chunkItem.getSourceChunk().getRelatedValuesByItemKey());
   }

   /**
    * Converts the specified {@code item} into a DAS {@code ResultItem}. The
    * properties of {@code resultSet} are the core property names
    * in result. The {@code returnByCoreNameMapping} is a mapping from a core
    * name to all client names that an item must return if corresponding core
    * name is present in the query.
    */
   private ResultItem toViseResultItem(ResourceItem item, String itemType, ResultSet resultSet,
         Multimap<String, String> returnByCoreNameMapping, Multimap<Object, PropertyValue> relatedValuesByItemKey) {
      // relatedValuesByItemKey is a Guava Multimap, whose get returns an empty collection for an
      // unknown key, so relatedValues is never null below.
      Validate.notNull(item);

      final List<String> resultProperties = resultSet.getProperties();

      final ResultItem result = new ResultItem();

      final Object itemKey = item.getKey();
      final Object resourceObject = ReferenceConverter.toViseResourceReference(itemKey, itemType);

      Collection<PropertyValue> relatedValues = relatedValuesByItemKey.get(itemKey);

      result.properties = toVisePropertyValues(returnByCoreNameMapping, resourceObject, item.getPropertyValues(),
            resultProperties, relatedValues);
      result.resourceObject = resourceObject;

      return result;
   }

   /**
    * Converts the specified {@code corePropertyValues} into a DAS
    * {@code PropertyValue} array. The corePropertyNames are the core names of
    * the properties, in the same order as the values.
    */
   private PropertyValue[] toVisePropertyValues(Multimap<String, String> returnByCoreNameMapping,
         Object resourceObject, List<Object> corePropertyValues, List<String> corePropertyNames,
         Collection<PropertyValue> relatedValues) {

      // A null propertyValues list means no property values
      if (corePropertyValues == null) {
         return new PropertyValue[0];
      }

      // Names and values are matched by index, so a length mismatch cannot be mapped and throws.
      if (corePropertyNames == null || corePropertyNames.size() != corePropertyValues.size()) {
         throw new IllegalStateException(
               "The list with requested properties is not with the same size as the result properties list!");
      }

      final List<PropertyValue> result = new ArrayList<PropertyValue>(corePropertyValues.size());

      for (int i = 0; i < corePropertyValues.size(); i++) {
         String propertyName = corePropertyNames.get(i);
         if (PropertyUtil.isModelKey(propertyName)) {
            // skip key property, as it is returned as resourceObject
            continue;
         }

         Object propertyValue = corePropertyValues.get(i);
         // Core names with no client mapping are dropped. One core value with several client names
         // yields one PropertyValue per name.
         Collection<String> clientPropertyNames = returnByCoreNameMapping.get(propertyName);
         if (clientPropertyNames == null || clientPropertyNames.isEmpty()) {
            continue;
         }
         if (shouldOmitPropertyValue(propertyName, propertyValue)) {
            continue;
         }

         for (String clientname : clientPropertyNames) {
            // unescape special characters in values coming from core
            Object clientValue = NamePropertyValueConverter.unescapeSpecialCharacters(propertyName, propertyValue);
            PropertyValue visePv = toVisePropertyValue(resourceObject, clientValue, clientname);
            result.add(visePv);
         }
      }

      // add the related values to the result properties
      result.addAll(relatedValues);

      final PropertyValue[] resultArray = result.toArray(new PropertyValue[result.size()]);
      return resultArray;
   }

   /**
    * For example, null under "name" is omitted, an empty array under "name" is omitted, and an
    * empty array under "a.b" is kept.
    */
   private static boolean shouldOmitPropertyValue(String corePropertyName, Object propertyValue) {

      /*
       * Null values are omitted, as are empty array values of simply named
       * (VMODL 1) properties.
       */
      return propertyValue == null || isEmptyVmodl1Array(corePropertyName, propertyValue);
   }

   private static boolean isEmptyVmodl1Array(String corePropertyName, Object propertyValue) {
      assert propertyValue != null;

      if (corePropertyName.contains(".")) {
         // this is not a VMODL 1 property, it is a relation-related property
         // VMODL1 properties have simple naming
         return false;
      }

      // ArrayUtils.getLength also covers primitive arrays, which a cast to Object[] would not.
      return propertyValue.getClass().isArray() && ArrayUtils.getLength(propertyValue) == 0;
   }

   /**
    * The property name must be non-empty, or Validate throws.
    */
   private static PropertyValue toVisePropertyValue(Object resourceObject, Object propertyValue, String propertyName) {
      Validate.notEmpty(propertyName);

      final PropertyValue pv = new PropertyValue();
      pv.resourceObject = resourceObject;
      pv.propertyName = propertyName;
      pv.value = propertyValue;

      return pv;
   }
}
