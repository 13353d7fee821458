package com.vmware.vise.data.adapters.core;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.SortCriterion;
import com.vmware.cis.data.internal.util.PropertyUtil;
import com.vmware.cis.data.internal.util.QueryCopy;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter implementation that memoizes query results and serves them for
 * repeated identical queries. Result sets are memoized only if they are
 * successfully obtained.
 */
public final class MemoizingConnection implements CoreQueryService {

   /** The log target */
   private static final Logger _logger = LoggerFactory.getLogger(MemoizingConnection.class);

   /** The memory storing results from previous queries */
   private final ConcurrentMap<Key, ResultSet> _memory;

   /** The raw connection that executes queries not in memory */
   private final CoreQueryService _delegate;


   /**
    * Constructor
    *
    * @param rawConnection
    *           used to execute queries that aren't memoized
    */
   public MemoizingConnection(CoreQueryService rawConnection) {
      _delegate = rawConnection;
      _memory = new ConcurrentHashMap<>();
   }


   @Override
   public ResultSet executeQuery(Query query) {
      // The key covers filter, sort, models, offset, limit and total-count flag but not the
      // selected properties. Queries that differ only in properties therefore share one entry.
      Key key = Key.forQuery(query);
      ResultSet memoizedResult = _memory.get(key);
      if (memoizedResult == null) {
         _logger.trace("Cache miss for query: {}", query);
         return executeAndMemoizeResult(query);
      } else if (memoizedResult.getItems().isEmpty()) {
         _logger.trace("Cache hit for query with same constraint; cached result is empty. Query: {}", query);
         return memoizedResult;
      } else {
         return tryReturnMemoizedResultSet(query, memoizedResult);
      }
   }


   @Override
   public QuerySchema getSchema() {
      return _delegate.getSchema();
   }


   /**
    * Returns a result for the query based on a non-empty memoized result. If
    * the memoized result covers all queried properties, it is returned. If the
    * query targets a single object, an additional query is executed in order
    * to retrieve the remaining required property values, and the result for
    * the full original query is returned. Otherwise the query is re-executed.
    */
   private ResultSet tryReturnMemoizedResultSet(Query query, ResultSet memoizedResultSet) {
      assert !memoizedResultSet.getItems().isEmpty();

      List<String> queriedProperties = query.getProperties();
      List<String> cachedProperties = memoizedResultSet.getProperties();
      List<String> remainingProperties = minus(queriedProperties, cachedProperties);

      if (remainingProperties.isEmpty()) {
         // result already has all of the queried properties
         _logger.trace("Cache hit for query: {}", query);
         return memoizedResultSet;
      } else if (queryTargetsSingleObject(query)) {
         // repeated "single object" queries are executed against the data
         // provider, returning only the newly added properties
         _logger.trace("Partial cache hit for single-object query: {} ; additional properties to retrieve: {}", query,
               remainingProperties);
         return queryRemainingPropertiesOnly(query, memoizedResultSet, remainingProperties);
      } else {
         // result is incomplete and the query targets multiple objects;
         // re-execute
         // in order to ensure the full object set is retrieved
         _logger.trace("Cache miss for query: {}", query);
         // This re-executed result is not memoized, so the existing entry for the key stays as it
         // was.
         return _delegate.executeQuery(query);
      }
   }


   /**
    * Executes a query retrieving only the properties that the corresponding
    * single-target memoized result {@code cache} lacks. Rows in the new
    * result are assumed to correspond to rows in {@code cache}.
    */
   private ResultSet queryRemainingPropertiesOnly(Query originalQuery, ResultSet cache,
         List<String> propertiesToQuery) {
      assert !cache.getItems().isEmpty();

      // Same filter, sort and paging with only the missing properties, so its rows are expected to
      // line up one-to-one with the cached rows.
      Query remainingPropsQuery = QueryCopy.copyAndSelect(originalQuery, propertiesToQuery).build();
      ResultSet newPropertiesResult = _delegate.executeQuery(remainingPropsQuery);

      if (newPropertiesResult.getItems().isEmpty()) {
         // this object must have been removed while we were executing another
         // query; queries shouldn't observe such inconsistencies, but let's at
         // least not crash
         memoizeResultForQuery(originalQuery, newPropertiesResult);
         return newPropertiesResult;
      } else {
         // concatenate the two results and return it to the client
         ResultSet fullResult = concatResults(cache, newPropertiesResult);
         // The combined result lists the cached properties first, then the new ones, which need
         // not match the order in the query.
         memoizeResultForQuery(originalQuery, fullResult);
         return fullResult;
      }
   }


   private ResultSet executeAndMemoizeResult(Query query) {
      ResultSet actualResult = _delegate.executeQuery(query);

      memoizeResultForQuery(query, actualResult);
      return actualResult;
   }


   private void memoizeResultForQuery(Query query, ResultSet result) {
      _memory.put(Key.forQuery(query), result);

      // A result that carries a total count also answers the same query without one. The reverse
      // is only assumed for single-object queries, whose count equals the row count.
      if (query.getWithTotalCount()) {
         // for queries that requested total count, also store the result under the key without total count;
         // this is used when the same query is repeated without total count
         _memory.put(Key.forQueryWithoutTotalCount(query), result);
      } else if (queryTargetsSingleObject(query)) {
         // for repeated "single object" queries also store an entry indicating the total count
         int singleItemResultCount = result.getItems().size();
         // For example, a single-object query that returned one row is also stored with a total
         // count of 1, and one with no rows with 0.
         ResultSet singleItemResult = ResultSet.Builder.copy(result).totalCount(singleItemResultCount).build();
         _memory.put(Key.forQueryWithTotalCount(query), singleItemResult);
      }
   }


   private static ResultSet concatResults(ResultSet rs1, ResultSet rs2) {
      assert !rs1.getItems().isEmpty();
      // Rows are paired by index, so both results must have the same row count and order.
      assert rs1.getItems().size() == rs2.getItems().size();

      ConcatList<String> properties = new ConcatList<>(rs1.getProperties(), rs2.getProperties());
      List<List<Object>> concatItems = new ArrayList<>(rs1.getItems().size());
      for (int i = 0; i < rs1.getItems().size(); i++) {
         ResourceItem item1 = rs1.getItems().get(i);
         ResourceItem item2 = rs2.getItems().get(i);
         concatItems.add(new ConcatList<Object>(item1.getPropertyValues(), item2.getPropertyValues()));
      }

      // The total count is taken from the cached result; the extra query does not change which
      // objects match.
      return ResultSet.Builder.properties(properties).items(concatItems).totalCount(rs1.getTotalCount()).build();
   }


   /**
    * Determines whether the input query is linked to a single object based on
    * the predicates specified for the query.
    */
   private static boolean queryTargetsSingleObject(Query query) {
      // A limit of 0 never counts as single-object, and the filter must have exactly one
      // criterion.
      if (query.getFilter() != null && query.getLimit() != 0) {
         if (query.getFilter().getCriteria().size() == 1) {
            return predicateDefinesSingleObject(query.getFilter().getCriteria().get(0));
         }
      }

      return false;
   }


   /**
    * Determines whether the input predicate targets a single object based on
    * the predicate operator and operands.
    */
   private static boolean predicateDefinesSingleObject(PropertyPredicate predicate) {
      PropertyPredicate.ComparisonOperator operator = predicate.getOperator();
      Object operand = predicate.getComparableValue();

      // Only a model-key predicate using EQUAL, or IN with exactly one value, qualifies. For
      // example, IN [a] has cardinality 1 and qualifies, while IN [a, b] has 2 and does not.
      return PropertyUtil.isModelKey(predicate.getProperty())
            && (operator == PropertyPredicate.ComparisonOperator.EQUAL
                  || operator == PropertyPredicate.ComparisonOperator.IN)
            && cardinalityOf(operand) == 1;
   }


   /** Returns the cardinality of the input operand (1 for scalar, size for collections) */
   private static int cardinalityOf(Object operand) {
      return operand instanceof Collection ? ((Collection<?>) operand).size() : 1;
   }


   /** Returns the elements of {@code list} that are not contained in {@code other} */
   private static List<String> minus(List<String> list, List<String> other) {
      List<String> result = new ArrayList<>(list);
      // Keeps the order of list and removes every occurrence. For example, [a, b, c] minus [b]
      // gives [a, c].
      result.removeAll(other);
      return result;
   }

   /** The format for index lookup keys. */
   private static final class Key {

      private final Filter filter;

      private final List<SortCriterion> sortCriteria;

      private final Collection<String> resourceModels;

      private final int offset;

      private final int limit;

      private final boolean withTotalCount;

      /**
       * Computed once in the constructor, since keys are hashed on every lookup; equals compares
       * the same six fields.
       */
      private final int computedHashCode;


      /**
       * Creates a new key instance for storing/ retrieving a query result.
       *
       * @param query
       *           the query being executed
       * @return a new key instance
       */
      public static Key forQuery(Query query) {
         return new Key(
               query.getFilter(),
               query.getSortCriteria(),
               query.getResourceModels(),
               query.getOffset(),
               query.getLimit(),
               query.getWithTotalCount());
      }


      /**
       * Creates a new key instance for storing/ retrieving a result that does not have a total count.
       *
       * @param query
       *           the query being executed
       * @return a new key instance
       */
      public static Key forQueryWithoutTotalCount(Query query) {
         return new Key(
               query.getFilter(),
               query.getSortCriteria(),
               query.getResourceModels(),
               query.getOffset(),
               query.getLimit(),
               false);
      }


      /**
       * Creates a new key instance for storing/ retrieving a "single object" query result.
       *
       * @param query
       *           the query being executed
       * @return a new key instance
       */
      public static Key forQueryWithTotalCount(Query query) {
         return new Key(
               query.getFilter(),
               query.getSortCriteria(),
               query.getResourceModels(),
               query.getOffset(),
               query.getLimit(),
               true);
      }


      private Key(Filter filter, List<SortCriterion> sortCriteria, Collection<String> resourceModels,
            int offset, int limit, boolean withTotalCount) {
         this.filter = filter;
         this.sortCriteria = sortCriteria;
         this.resourceModels = resourceModels;
         this.offset = offset;
         this.limit = limit;
         this.withTotalCount = withTotalCount;
         this.computedHashCode = computeHashCode();
      }


      @Override
      public boolean equals(Object obj) {
         if (obj instanceof Key) {
            Key that = (Key) obj;
            // The filter may be null and is compared null-safely, but the sort criteria and
            // resource models must be non-null.
            return ObjectUtils.equals(this.filter, that.filter)
                  && this.sortCriteria.equals(that.sortCriteria)
                  && this.resourceModels.equals(that.resourceModels)
                  && this.offset == that.offset
                  && this.limit == that.limit
                  && this.withTotalCount == that.withTotalCount;
         } else {
            return false;
         }
      }


      @Override
      public int hashCode() {
         return computedHashCode;
      }


      private int computeHashCode() {
         return new HashCodeBuilder(37, 41).
               append(filter).
               append(sortCriteria).
               append(resourceModels).
               append(offset).
               append(limit).
               append(withTotalCount).
               toHashCode();
      }
   }


   /**
    * Immutable List that concatenates its children lists. Supports random access; expects the children lists to offer constant access time.
    *
    * @param <T>
    *           the value type
    */
   private static final class ConcatList<T> extends AbstractList<T> {

      private final Collection<List<? extends T>> _children;

      private final int _size;


      @SafeVarargs
      public ConcatList(List<? extends T>... children) {
         // The child lists are referenced, not copied, while the size is fixed at construction.
         _children = Arrays.asList(children);
         _size = sumSizes(_children);
      }


      @Override
      public T get(int index) {
         // Skips whole children by subtracting their sizes. With children of sizes 2 and 3, index
         // 3 becomes 1 and resolves to the second child's element at 1.
         int remainingIndex = index;
         if (remainingIndex < 0) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
         }

         for (List<? extends T> child : _children) {
            if (remainingIndex < child.size()) {
               return child.get(remainingIndex);
            }

            remainingIndex -= child.size();
         }

         // Reached when the index is at or past the combined size.
         throw new IndexOutOfBoundsException(String.valueOf(index));
      }


      @Override
      public int size() {
         return _size;
      }


      private int sumSizes(Collection<List<? extends T>> lists) {
         int size = 0;
         for (List<?> list : lists) {
            size += list.size();
         }
         return size;
      }
   }
}
