package com.vmware.vise.search;

import com.vmware.vise.data.query.FacetInfo;

import java.util.List;
import java.util.Set;

/**
 * The result of a search.
 */
public interface ResultSet {
   /**
    * @return the matches of the requested page, never null
    */
   List<Match> getMatches();

   List<FacetInfo> getFacetInfos();

   /**
    * @return the error of the search, or null
    */
   Exception getError();

   /**
    * @return the total number of matches, across pages
    */
   int getMatchCount();

   /**
    * @return the query services that were asked
    */
   Set<String> getQueriedServices();

   /**
    * @return the query services that took part in the result
    */
   Set<String> getIncludedServices();

   /**
    * @return whether the matches are sorted as requested
    */
   boolean getSorted();

   /**
    * @return whether the matches are paged as requested
    */
   boolean getPaged();
}
