package com.vmware.vise.reporting.service;

import com.vmware.vise.reporting.service.data.Uri;

import java.util.List;

public interface SearchService {

   /**
    * Execute a search/query on the selected ReportingObjects found in storage
    * using a list of given search conditions. The SearchMode is used to
    * indicate whether all (AND) or only one (OR) of the query elements should
    * be met before the ReportingObject is included.
    * <p>
    * The operators to be used when comparing are included in the
    * <code>query</code>, i.e. the {@link SearchItem#op}.
    * Arguments for the operators are encoded in the query as well.
    *
    * @param query
    *           the list of search permutations
    * @param mode
    *           {@link SearchMode#AND} or {@link SearchMode#OR}.
    * @return list of Uris holding uids of the found matching
    *         ReportingObjects. The list will be empty if no
    *         objects were found with the search string.
    */
   List<Uri> search(List<SearchItem> query, SearchMode mode);


   /**
    * Run a search using default {@link SearchMode#AND}
    * search mode.
    *
    * @param query
    */
   List<Uri> search(List<SearchItem> query);


   /**
    * @see {@link SearchService#search(List, SearchMode)}
    *
    *
    ****************************************************************************
    */
   public enum SearchMode {
      AND, OR;
   }
}
