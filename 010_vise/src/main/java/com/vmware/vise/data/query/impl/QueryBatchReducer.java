package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This implementation removes redundant queries from a query batch
 * and also adds logic to transform back a result set produced for a
 * "unified" query to result sets for all queries, which were unified
 * in that query. This implementation is useful when the duplicate
 * queries are quite heavy for execution - Data Providers are
 * performance demanding or there are a lot of properties per request.
 */
public final class QueryBatchReducer implements BatchedQueryReducer {

   private static final Log _logger = LogFactory.getLog(QueryBatchReducer.class);

   /**
    * Map to keep Query - Skipped Queries information in order to
    * produce them later.
    */
   private Map<QuerySpec, List<QuerySpec>> _skippedQueriesByRepresentativeQuery;

   /**
    * Stateful: the skipped-query map from this call is read by the next getResultsByOriginalQuery
    * call, so one instance must serve one batch at a time.
    */
   @Override
   public QuerySpec[] reduceBatch(QuerySpec[] querySpecs) {
      // A null or single-query batch has nothing to reduce and is returned as is.
      if (querySpecs == null || querySpecs.length <= 1) {
         return querySpecs;
      }

      // Drops the grouping left over from the previous batch.
      _skippedQueriesByRepresentativeQuery = null;
      List<QuerySpec> representativeQueries = new ArrayList<QuerySpec>(querySpecs.length);

      // The first query of each equivalence class becomes its representative. Later equivalents
      // are recorded under it, and the original order of representatives is kept.
      for (QuerySpec q : querySpecs) {
         boolean wasAdded = false;

         for (QuerySpec selectedQuery : representativeQueries) {
            if (QueryUtil.areEquivalent(selectedQuery, q)) {
               _logger.debug("Skipping QuerySpec: " + q.name);

               // Collect pairs: base query - equivalent skipped queries (grouped
               // by representative query)
               if (_skippedQueriesByRepresentativeQuery == null) {
                  // Created lazily, so a null map means no query was skipped in this batch.
                  _skippedQueriesByRepresentativeQuery =
                        new HashMap<QuerySpec, List<QuerySpec>>();
               }

               List<QuerySpec> skippedQueries =
                     _skippedQueriesByRepresentativeQuery.get(selectedQuery);

               if (skippedQueries == null) {
                  skippedQueries = new ArrayList<QuerySpec>();
                  _skippedQueriesByRepresentativeQuery.put(selectedQuery,
                        skippedQueries);
               }

               skippedQueries.add(q);

               wasAdded = true;
               break;
            }
         }

         if (!wasAdded) {
            representativeQueries.add(q);
         }
      }

      if (_logger.isInfoEnabled()) {
         if (representativeQueries.size() < querySpecs.length) {
            _logger.info("Reduced query batch from " + querySpecs.length
                  + " to " + representativeQueries.size());
         }
      }

      // Example: [A, B, A2], where A2 is equivalent to A, yields [A, B] and records A -> [A2].
      return representativeQueries
            .toArray(new QuerySpec[representativeQueries.size()]);
   }

   @Override
   public Map<QuerySpec, ResultSetInfo> getResultsByOriginalQuery(
         Map<QuerySpec, ResultSetInfo> resultsByQuery) {

      // No query was skipped, so the results already match the original queries.
      if (_skippedQueriesByRepresentativeQuery == null) {
         return resultsByQuery;
      }

      // Prepare the original result sets for the skipped queries
      Map<QuerySpec, ResultSetInfo> originalResults =
            new HashMap<QuerySpec, ResultSetInfo>();

      for (Map.Entry<QuerySpec, ResultSetInfo> resultByQuery : resultsByQuery
            .entrySet()) {

         QuerySpec q = resultByQuery.getKey();
         ResultSetInfo resultSet = resultByQuery.getValue();

         originalResults.put(q, resultSet);

         List<QuerySpec> skippedQuerySpecs = _skippedQueriesByRepresentativeQuery.get(q);

         if (skippedQuerySpecs != null) {
            for (QuerySpec skippedQuerySpec : skippedQuerySpecs) {
               // Each skipped query gets its own copy of the representative's result, renamed to
               // its own query name.
               originalResults.put(skippedQuerySpec, toOriginalResult(skippedQuerySpec, resultSet));
            }
         }
      }

      return originalResults;
   }

   private static ResultSetInfo toOriginalResult(QuerySpec skippedQuerySpec,
         ResultSetInfo resultSet) {

      ResultSet source = resultSet.getResultSet();

      // A new ResultSet object is used so that setting queryName does not rename the
      // representative's result. The sorted and paged flags are taken from the original holder.
      ResultSet newResultSet = new ResultSet(source);
      newResultSet.queryName = skippedQuerySpec.name;

      return ResultSetInfo.getResultSetInfo(resultSet, newResultSet);
   }
}
