package com.vmware.vise.common.api.filters;

import com.vmware.cis.data.api.Filter;

/**
 * The query filters of the list views, by id: a list view names a filter and the registry builds
 * it for the view's context object.
 */
public interface QueryFilterRegistry {

   /**
    * Builds a filter.
    *
    * @param filterId the id of the filter
    * @param args {contextObjectId} or {contextObjectId, String[] filterParams}
    * @return the filter, or null when its provider gives none for these arguments
    * @throws IllegalArgumentException when no provider builds the filter id
    */
   Filter get(String filterId, Object[] args);
}
