package com.vmware.vise.mvc.search;

import com.vmware.vise.mvc.search.formatter.ISearchableTypeFormatter;
import com.vmware.vise.mvc.search.model.QuickSearchResult;
import com.vmware.vise.mvc.search.model.SearchTypeData;

import java.util.List;

/**
 * Defines the behavior to be implemented by the search component of the
 * framework.
 */
public interface SearchManager {

   /**
    * Returns the quick search results for a search phrase
    * 
    * @param searchText
    *          Search text to be used in the search operation
    * @return List of QuickSearchResult objects
    * @throws Exception
    */
   List<QuickSearchResult> getQuickSearchResults(String searchText)
         throws Exception;

   /**
    * Returns the simple search results for a search phrase
    * 
    * @param searchText
    * @return List of SearchTypeData objects
    * @throws Exception
    */
   List<SearchTypeData> getSimpleSearchTypes(String searchText)
         throws Exception;

   /**
    * Register an ISearchableTypeFormatter implementation with the SearchManager.
    * 
    * @param typeFormatter
    */
   void registerSearchableTypeFormatter(ISearchableTypeFormatter typeFormatter);

}
