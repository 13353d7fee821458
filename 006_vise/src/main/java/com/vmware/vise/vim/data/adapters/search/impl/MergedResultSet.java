/*
 * Presents a list of per-service query results as one result set, skipping entries whose resultSet
 * is null. Matches, the match count, the service sets and the facets are concatenated or unioned
 * on first request and cached in fields, so later changes to the underlying results are not seen.
 * getError is recomputed on each call. Sorting and paging are reported true only when there is at
 * most one underlying result.
 */
package com.vmware.vise.vim.data.adapters.search.impl;

import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.search.Match;
import com.vmware.vise.search.ResultSet;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.data.adapters.search.QueryResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of {@link ResultSet} with content determined as:
 *
 * The method responses with one-to-one correspondence have the same result.
 * The multiple-value method responses are merged.
 * All null method responses are treated the same as empty values.
 */
final class MergedResultSet implements ResultSet {

   private final List<QueryResult> _results;
   /**
    * These are lazily filled caches; null means the value is not yet computed.
    */
   private List<Match> _matches;
   private Integer _matchCount;
   private Set<String> _queriedServices;
   private Set<String> _includedServices;
   private List<ResultSet> _resultSets;
   private List<FacetInfo> _facets;

   MergedResultSet(List<QueryResult> theResults) {
      ValidationUtil.paramsNotNull(theResults);
      _results = theResults;
   }

   @Override
   public List<Match> getMatches() {
      if (_matches != null) {
         return _matches;
      }

      // Matches are appended in the order of the results, without re-sorting or removing
      // duplicates.
      _matches = new ArrayList<Match>();
      for (ResultSet rs : getMatchedResults()) {
         List<Match> subMatches = rs.getMatches();
         if (subMatches != null) {
            _matches.addAll(subMatches);
         }
      }

      return _matches;
   }

   @Override
   public int getMatchCount() {
      if (_matchCount != null) {
         return _matchCount;
      }

      // Sums each non-null result's own count; for example, counts 10, (failed), 5 give 15.
      int matchCount = 0;
      for (QueryResult queryResult : _results) {
         if (queryResult.resultSet == null) {
            //Could be null if query execution failed. The exception will provided later.
            continue;
         }
         matchCount += queryResult.resultSet.getMatchCount();
      }

      _matchCount = matchCount;
      return _matchCount;
   }

   @Override
   public Exception getError() {
      // A fresh CompositeException is built on every call, wrapping each non-null error; with no
      // errors the result is null. Failed services whose resultSet is null are not represented
      // here.
      List<Exception> errors = new ArrayList<Exception>();
      for (ResultSet rs : getMatchedResults()) {
         Exception error = rs.getError();
         if (error != null) {
            errors.add(error);
         }
      }
      if (errors.size() > 0) {
         return new CompositeException(errors);
      }
      return null;
   }

   @Override
   public Set<String> getQueriedServices() {
      if (_queriedServices != null) {
         return _queriedServices;
      }

      // Takes the union of service identifiers; the HashSet drops duplicates and keeps no order.
      _queriedServices = new HashSet<String>();
      for (ResultSet rs : getMatchedResults()) {
         Set<String> subQueriedServices = rs.getQueriedServices();
         if (subQueriedServices != null) {
            _queriedServices.addAll(subQueriedServices);
         }
      }

      return _queriedServices;
   }

   @Override
   public Set<String> getIncludedServices() {
      if (_includedServices != null) {
         return _includedServices;
      }

      _includedServices = new HashSet<String>();
      for (ResultSet rs : getMatchedResults()) {
         Set<String> subIncludedServices = rs.getIncludedServices();
         if (subIncludedServices != null) {
            _includedServices.addAll(subIncludedServices);
         }
      }

      return _includedServices;
   }

   @Override
   public boolean getSorted() {
      // Merged results of multiple queries are never reported as sorted
      if (_results.size() > 1) {
         // With one result, its own flag decides; with no results, or only a failed one, the loop
         // is empty and true is returned.
         return false;
      }

      for (ResultSet rs : getMatchedResults()) {
         if (!rs.getSorted()) {
            return false;
         }
      }

      return true;
   }

   @Override
   public boolean getPaged() {
      // The size counts failed entries too, so two results with one failed still report not paged.
      if (_results.size() > 1) {
         return false;
      }

      return true;
   }

   @Override
   public List<FacetInfo> getFacetInfos() {
      if (_facets != null) {
         return _facets;
      }

      _facets = new ArrayList<FacetInfo>();

      for (QueryResult queryResult : _results) {
         if (queryResult.resultSet == null) {
            continue;
         }
         List<FacetInfo> subFacetInfos = queryResult.resultSet.getFacetInfos();
         if (subFacetInfos != null) {
            // Facet lists are concatenated as they are, so facets for the same property from
            // different services appear as separate entries.
            _facets.addAll(subFacetInfos);
         }
      }

      return _facets;
   }

   /**
    * Shared by the other getters as the list of successful result sets, in the order of _results.
    */
   private List<ResultSet> getMatchedResults() {
      if (_resultSets != null) {
         return _resultSets;
      }

      _resultSets = new ArrayList<ResultSet>();
      for (QueryResult result : _results) {
         ResultSet rs = result.resultSet;
         if (rs == null) {
            // service has thrown exception and was replaced by null, must exclude it
            continue;
         }
         _resultSets.add(rs);
      }
      return _resultSets;
   }
}
