package com.vmware.vise.search.transport;

import java.util.List;

/**
 * Gives the query services of the current user.
 */
public interface QueryServiceIndex {
   /**
    * @return the query services that a query goes to by default
    */
   List<QueryService> getDefaultQueryServices();

   /**
    * @return the query services that hold the objects of the extension with the given key
    */
   List<QueryService> getQueryServices(String key);
}
