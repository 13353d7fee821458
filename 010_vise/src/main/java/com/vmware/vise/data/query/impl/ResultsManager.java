/*
 * Applies each query's result specification to merged query results. Result sets not already
 * marked sorted are ordered by the spec's ordering criteria, or otherwise by item uid, unless the
 * query has no result spec; each result set is then paged, and finally results are emitted in the
 * caller's query order. Sorting and paging replace map values with ResultSetInfo objects carrying
 * updated sorted and paged flags, so paging depends on sorting having run first. Queries in the
 * error set lose both flags when sorted by criteria and are never paged.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.util.ItemUidComparator;
import com.vmware.vise.data.query.util.ResultItemComparator;
import com.vmware.vise.data.query.util.ResultUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides functionality to execute business logic on the result set:
 * applying result specification: items ordering and paging
 */
final class ResultsManager {
   private static Log _logger = LogFactory.getLog(ResultsManager.class);

   private ResultsManager() {}

   /**
    * Sorting must precede paging, since pageResults leaves an unsorted result that asks for an
    * offset unpaged; the same map is updated in place and returned.
    */
   static Map<QuerySpec, ResultSetInfo> applyResultSpecsToResults(
         Map<QuerySpec, ResultSetInfo> mergedResults,
         Set<QuerySpec> errorQueriesSpecs) {
      // sort
      sortResults(mergedResults, errorQueriesSpecs);

      // page
      pageResults(mergedResults, errorQueriesSpecs);

      return mergedResults;
   }

   static ResultSet[] orderResultsPerQueryOrder(QuerySpec[] queryList,
         Map<QuerySpec, ResultSetInfo> mergedResults) {
      // Any null or empty input yields a single result set carrying a localized error instead of
      // one result set per query.
      if (queryList == null
            || queryList.length == 0
            || mergedResults == null
            || mergedResults.size() == 0) {
         ResultSet emptyResultSet = new ResultSet();
         emptyResultSet.error = new Exception(
               Utils.getLocalizedString("error.invalidResult"));
         return new ResultSet[] { emptyResultSet };
      }

      List<ResultSet> finalResultSets = new ArrayList<ResultSet>();
      // Output has one entry per query in queryList order; a query with no match in the map gets
      // an empty result set with a zero count rather than an error.
      for (QuerySpec qs : queryList) {
         ResultSetInfo rsi = mergedResults.get(qs);

         ResultSet resultSet = null;
         if (rsi == null) {
            _logger.warn("No matching result set "
                  + "found for query - " + qs.name);

            resultSet = new ResultSet();
            resultSet.queryName = qs.name;
            resultSet.items = new ResultItem[]{};
            resultSet.totalMatchedObjectCount = 0;
         } else {
            resultSet = rsi.getResultSet();
         }
         finalResultSets.add(resultSet);
      }
      return finalResultSets.toArray(
            new ResultSet[finalResultSets.size()]);
   }

   private static void sortResults(Map<QuerySpec, ResultSetInfo> resultSetInfos,
         Set<QuerySpec> errorQueriesSpecs) {
      assert resultSetInfos != null;

      // Replacing the value of an existing key is not a structural change, so iterating the key
      // set stays valid while values are swapped.
      for (QuerySpec qs : resultSetInfos.keySet()) {
         ResultSetInfo rSetInfo = resultSetInfos.get(qs);

         // No item ordering is needed
         if (rSetInfo.isSorted()) {
            continue;
         }

         ResultSetInfo sortedResultSetInfo = getSortedResult(
               qs,
               rSetInfo,
               errorQueriesSpecs.contains(qs));
         resultSetInfos.put(qs, sortedResultSetInfo);
      }
   }

   private static ResultSetInfo getSortedResult(QuerySpec qspec,
         ResultSetInfo rSetInfo, boolean containsErrors) {
      assert qspec != null;

      ResultSpec rSpec = qspec.resultSpec;
      if (rSpec == null) {
         // nothing to sort
         return rSetInfo;
      }

      // The comparison with Utils.DEFAULT_ORDERING_CRITERIA is by reference: only that exact
      // instance, or a null order, falls back to uid ordering, and an equal but distinct criteria
      // object is sorted by spec.
      if (rSpec != null && rSpec.order != null
            && rSpec.order != Utils.DEFAULT_ORDERING_CRITERIA) {
         rSetInfo = sortBySpec(rSetInfo, rSpec.order, containsErrors);
      } else {
         rSetInfo = sortByItemUid(rSetInfo);
      }
      return rSetInfo;
   }

   private static ResultSetInfo sortBySpec(ResultSetInfo rSetInfo,
         OrderingCriteria sortSpec, boolean containsErrors) {
      assert rSetInfo != null;
      assert sortSpec != null;

      // Sorts the items array in place, so items must be non-null here.
      Arrays.sort(
            rSetInfo.getResultSet().items,
            new ResultItemComparator(sortSpec));

      // Example: with provider errors the result is flagged neither sorted nor paged; without
      // errors it is flagged sorted and keeps its previous paged flag.
      return ResultSetInfo.getResultSetInfo(rSetInfo.getResultSet(),
            !containsErrors,
            containsErrors ? false : rSetInfo.isPaged());
   }

   private static ResultSetInfo sortByItemUid(ResultSetInfo rSetInfo) {
      assert rSetInfo != null;

      // Uid order is the default ordering, so a result sorted this way always counts as sorted.
      Arrays.sort(rSetInfo.getResultSet().items, new ItemUidComparator());
      return ResultSetInfo.getResultSetInfo(rSetInfo.getResultSet(), true, rSetInfo.isPaged());
   }

   private static void pageResults(Map<QuerySpec, ResultSetInfo> resultSetInfos,
         Set<QuerySpec> errorQueriesSpecs) {
      for (QuerySpec qspec : resultSetInfos.keySet()) {
         if (errorQueriesSpecs.contains(qspec)) {
            // results that contain errors from provider are not paged
            continue;
         }

         ResultSpec rSpec = qspec.resultSpec;
         ResultSetInfo rSetInfo = resultSetInfos.get(qspec);

         // Example: with offset 10 on an unsorted result, the page would be cut from an unordered
         // item list, so the result is left whole and only a warning is logged; offset 0 or null
         // still allows paging.
         if (!rSetInfo.isSorted() && isOffsetSpecified(rSpec)) {
            _logger.warn("Result could not be paged because it is unsorted and "
                  + "the resultSpec specifies an offset greater than zero.");
         } else if (!rSetInfo.isPaged()
               && ResultUtil.pageResult(rSetInfo.getResultSet(), rSpec)) {
            resultSetInfos.put(qspec, ResultSetInfo.getResultSetInfo(
                  rSetInfo.getResultSet(), rSetInfo.isSorted(), true));
         }
      }
   }

   private static boolean isOffsetSpecified(ResultSpec resultSpec) {
      // A null spec, a null offset, or an offset of zero or less all count as no offset.
      return resultSpec != null
            && resultSpec.offset != null
            && resultSpec.offset.intValue() > 0;
   }
}
