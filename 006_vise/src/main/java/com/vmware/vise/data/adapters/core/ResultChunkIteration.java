package com.vmware.vise.data.adapters.core;

import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.SortCriterion;
import com.vmware.cis.data.api.SortCriterion.SortDirection;
import com.vmware.vise.data.adapters.core.CoreResponse.ResultChunk;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Infrastructure code used when multiple CoreRequest.ChunkQueries are turned
 * into a single DAS's DynamicDataProvider.ResultSet.
 */
final class ResultChunkIteration {

   /**
    * Matches what List.indexOf returns for an absent name.
    */
   private static final int COLUMN_NOT_PROJECTED = -1;

   /**
    * Conceptualy is an item from a {@code ResultChunk}'s {@code ResultSet}, but
    * with extra information added for further sorting and therefore, paging.
    */
   public static final class ResultChunkItem {

      /**
       * The sort directions and sort columns are the iterator's own list and array, shared by
       * every item of a chunk.
       */
      private final ResultChunk sourceChunk;
      private final ResourceItem resourceItem;
      private final int typePropertyIndex;

      /**
       * Denormalized needed values from the {@code ResultSet}'s
       * {@code sortCriteria}
       */
      private final List<SortDirection> sortDirections;
      private final int[] sortColumns;

      private ResultChunkItem(final ResultChunk sourceChunk, final ResourceItem resourceItem, int typePropertyIndex,
            List<SortCriterion.SortDirection> sortDirections, int[] sortColumns) {
         this.sourceChunk = sourceChunk;
         this.resourceItem = resourceItem;
         this.typePropertyIndex = typePropertyIndex;

         this.sortDirections = sortDirections;
         this.sortColumns = sortColumns;
      }

      public ResultChunk getSourceChunk() {
         return sourceChunk;
      }

      public ResourceItem getResourceItem() {
         return resourceItem;
      }

      public String getItemType() {
         final String result;

         final Object type = getResourceItem().getPropertyValues().get(typePropertyIndex);
         if (type instanceof String) {
            result = (String) type;
         } else {
            throw new IllegalStateException("The value corresponding to @type is not a String");
         }

         return result;
      }

      @Override
      public String toString() {
         // The source chunk is excluded so that each item prints only its own fields.
         final String result = new ReflectionToStringBuilder(this) //
               .setExcludeFieldNames(new String[] { "sourceChunk" }) //
               .toString();
         return result;
      }
   }

   /**
    * Implements sorting of result items in a Data Service's result set as
    * follows:
    * <ol>
    * <li>Sort by the sort criteria.
    * <li>Missing values are sorted after present values.
    * <li>Results that have equivalent values on all sort columns compare as
    * equal.
    * </ol>
    */
   public static final class ResultChunkItemComparator implements Comparator<ResultChunkItem> {

      /**
       * Null items sort last. Within a column a missing value sorts after a present one for
       * ASCENDING, but the negation puts it first for DESCENDING. Only the first differing column
       * decides, so (a, 1) precedes (a, 2) ascending.
       */
      @Override
      public int compare(final ResultChunkItem left, final ResultChunkItem right) {

         if (left == null && right == null) {

            return 0;

         }

         if (left == null) {

            return 1;

         }

         if (right == null) {

            return -1;

         }

         // Both items must carry sort tuples of the same length, which holds when their chunks
         // share the sort clause.
         assert left.sortDirections.size() == right.sortDirections.size();

         for (int i = 0; i < left.sortDirections.size(); i++) {

            final SortCriterion.SortDirection direction = left.sortDirections.get(i);
            final Object leftValue = getSortTupleElement(left, i);
            final Object rightValue = getSortTupleElement(right, i);

            int colCmp = compareSortTupleElements(leftValue, rightValue);

            if (colCmp != 0) {

               if (direction == SortCriterion.SortDirection.ASCENDING) {

                  return colCmp;

               } else {

                  return -colCmp;

               }

            }
         }
         return 0;
      }

      /**
       * Fetches the i-th value of the sort tuple from {@code chunkItem}, or
       * null if that sort column is not projected.
       */
      private static Object getSortTupleElement(ResultChunkItem chunkItem, int i) {
         ResourceItem ri = chunkItem.getResourceItem();

         final int columnPosition = chunkItem.sortColumns[i];
         if (columnPosition == ResultChunkIteration.COLUMN_NOT_PROJECTED) {
            return null;
         }

         Object result = ri.getPropertyValues().get(columnPosition);
         return result;
      }

      /**
       * Only the left value's type selects the comparison. Strings compare case-insensitively, so
       * "abc" precedes "ABD". Other Comparables use compareTo, which may throw ClassCastException
       * on mixed types. Anything else compares by toString, ignoring case.
       */
      private int compareSortTupleElements(Object leftValue, Object rightValue) {

         int colCmp;

         if (leftValue == null && rightValue == null) {

            colCmp = 0;

         } else if (leftValue == null) {

            colCmp = 1;

         } else if (rightValue == null) {

            colCmp = -1;

         } else if (leftValue instanceof String) {

            colCmp = textuallyCompare(leftValue, rightValue);

         } else if (leftValue instanceof Comparable) {

            @SuppressWarnings({ "rawtypes", "unchecked" })
            Comparable<Object> lValue = ((Comparable) leftValue);
            colCmp = lValue.compareTo(rightValue);

         } else {

            colCmp = textuallyCompare(leftValue, rightValue);

         }

         return colCmp;

      }

      private int textuallyCompare(Object lValue, Object rValue) {
         return lValue.toString().compareToIgnoreCase(rValue.toString());
      }

   }

   /**
    * An iterator of {@code ResultChunkItem} that a {@code ResultSet} as a
    * sequence of items.
    */
   public static final class ResultChunkIterator implements Iterator<ResultChunkItem> {

      /**
       * position starts at -1, so the first next() reads index 0. With 3 items, positions 0, 1 and
       * 2 are returned. With no items, -1 < -1 is false and nothing is returned.
       */
      private final ResultChunk sourceChunk;

      /**
       * Current position in the source sequence. 0 is the first position.
       */
      private int position;

      /**
       * Denormalizing sources needed by the {@code resultItem} for
       * paging/sorting.
       * <p>
       * These are dependencies useful for repeated access.
       * 
       * @see #next()
       */
      private final int typePropertyIndex;

      /**
       * Denormalized needed values from the {@code ResultSet}'s
       * {@code sortCriteria}
       */
      private final List<SortDirection> sortDirections;
      private final int[] sortColumns;

      public ResultChunkIterator(ResultChunk sourceChunk) {

         this.sourceChunk = sourceChunk;
         this.position = -1;

         // Construction fails at once with IllegalStateException if the chunk lacks @type.
         typePropertyIndex = getTypeIndex(sourceChunk.getCoreResult().getProperties());

         sortDirections = getSortDirections(sourceChunk.getSortClauseProjection());
         // Resolved once per chunk rather than per item.
         sortColumns = getSortColumnProjections(sourceChunk);
      }

      @Override
      public boolean hasNext() {
         return position < sourceChunk.getCoreResult().getItems().size() - 1;
      }

      @Override
      public ResultChunkItem next() {
         if (!hasNext()) {
            throw new IllegalStateException("Internal error: iterator moving past sequence's end.");
         }
         position = position + 1;

         // fetch from ResultSet
         final ResourceItem resourceItem = sourceChunk.getCoreResult().getItems().get(position);

         ResultChunkItem result = new ResultChunkItem(sourceChunk, resourceItem, typePropertyIndex, sortDirections,
               sortColumns);
         return result;
      }

      @Override
      public void remove() {
         // The iterator is read-only.
         throw new UnsupportedOperationException(getClass().getName() + ".remove()");
      }
   }

   /**
    * Maps each sort criterion to its column in the result chunk, or to
    * {@code COLUMN_NOT_PROJECTED} if the column is missing.
    */
   private static int[] getSortColumnProjections(ResultChunk chunkItem) {

      // For example, properties [@type, name, size] with sort on size and owner give [2, -1].
      List<SortCriterion> sortClauseProjection = chunkItem.getSortClauseProjection();

      int[] result = new int[sortClauseProjection.size()];

      for (int i = 0; i < sortClauseProjection.size(); i++) {
         SortCriterion scc = sortClauseProjection.get(i);
         String propertyName = scc.getProperty();
         final int columnIndex = chunkItem.getCoreResult().getProperties().indexOf(propertyName);

         result[i] = columnIndex;
      }
      return result;
   }

   /**
    * Directions keep the order of the sort clause, so entry i pairs with sort column i.
    */
   private static List<SortCriterion.SortDirection> getSortDirections(List<SortCriterion> sortClauses) {

      List<SortCriterion.SortDirection> directions = new ArrayList<SortCriterion.SortDirection>(sortClauses.size());

      for (final SortCriterion sc : sortClauses) {
         directions.add(sc.getSortDirection());
      }
      return directions;
   }

   /**
    * Finds the {@code @type} property in {@code corePropertyNames} and returns
    * its index in the list. If the method is able to find the {@code @type}
    * property an index >= 0 is returned. If no {@code @type} property exists an
    * exception is thrown.
    */
   private static int getTypeIndex(List<String> corePropertyNames) {
      // Exact, case-sensitive match. The first occurrence wins.
      final int result = corePropertyNames.indexOf("@type");
      if (result < 0) {
         throw new IllegalStateException("Failed to find @type in the properties.");
      }
      return result;
   }

}
