/*
 * Serves GET endpoints under /search. Each handler trims the required query parameter and passes
 * it to the injected SearchManager, returning that manager's list as the response body.
 */
package com.vmware.vise.mvc.controllers;

import com.vmware.vise.mvc.search.SearchManager;
import com.vmware.vise.mvc.search.model.QuickSearchResult;
import com.vmware.vise.mvc.search.model.SearchTypeData;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/search", method = RequestMethod.GET)
public class SearchController extends ExceptionHandler {
   private final static Log _logger = LogFactory.getLog(SearchController.class);
   private final SearchManager _searchManager;

   @Autowired
   public SearchController(SearchManager searchManager) {
      _searchManager = searchManager;
   }

   @RequestMapping("/quicksearch")
   @ResponseBody
   public List<QuickSearchResult> getQuickSearchResults(@RequestParam("query") String query)
            throws Exception {
      // Spring rejects a request that has no query parameter, so query is never null here. Only
      // leading and trailing whitespace is removed before the search.
      query = query.trim();
      return _searchManager.getQuickSearchResults(query);
   }

   @RequestMapping("/simplesearch/summary")
   @ResponseBody
   public List<SearchTypeData> getSimpleSearchTypeSummary(@RequestParam("query") String query)
            throws Exception {
      query = query.trim();
      return _searchManager.getSimpleSearchTypes(query);
   }
}
