package com.vmware.vise.data.query;

/**
 * Finds the objects of the types it is registered for, and may serve their properties.
 * Its Response holds one ResultSet per query, in query order.
 */
public interface DataProviderAdapter {
   /**
    * Runs the queries of the request.
    */
   Response getData(RequestSpec request) throws Exception;
}
