package com.vmware.vise.common.api.filters;

import com.vmware.cis.data.api.Filter;

/**
 * Builds the query filters of some ids. Applications export it on the service registry, as they
 * export their data adapters, and the {@link QueryFilterRegistry} picks it up.
 */
public interface QueryFilterProvider {

   /**
    * @return the ids of the filters this provider builds
    */
   String[] getFilterIds();

   /**
    * @param filterId one of the ids of {@link #getFilterIds()}
    * @param args {contextObjectId} or {contextObjectId, String[] filterParams}
    * @return the filter, or null
    */
   Filter getFilter(String filterId, Object[] args);
}
