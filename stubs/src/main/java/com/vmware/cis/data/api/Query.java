/*
 * Stand-in for the CIS data-service query client (com.vmware.cis.data), which is not published:
 * only the members that this project calls.
 */
package com.vmware.cis.data.api;

import java.util.Collections;
import java.util.List;

/**
 * A query: the properties to select, the resource models to select from, an optional condition,
 * the sort keys and the page (offset and limit).
 */
public final class Query {
   private final List<String> _properties;
   private final List<String> _resourceModels;
   private final Filter _filter;
   private final List<SortCriterion> _sortCriteria;
   private final int _offset;
   private final int _limit;

   Query(List<String> properties, List<String> resourceModels, Filter filter,
         List<SortCriterion> sortCriteria, int offset, int limit) {
      _properties = Collections.unmodifiableList(properties);
      _resourceModels = Collections.unmodifiableList(resourceModels);
      _filter = filter;
      _sortCriteria = Collections.unmodifiableList(sortCriteria);
      _offset = offset;
      _limit = limit;
   }

   public List<String> getProperties() {
      return _properties;
   }

   public List<String> getResourceModels() {
      return _resourceModels;
   }

   /**
    * @return the condition, or null when all resources of the models are selected
    */
   public Filter getFilter() {
      return _filter;
   }

   public List<SortCriterion> getSortCriteria() {
      return _sortCriteria;
   }

   public int getOffset() {
      return _offset;
   }

   /**
    * @return the most items to return; negative for all
    */
   public int getLimit() {
      return _limit;
   }
}
