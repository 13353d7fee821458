package com.vmware.vise.data.adapters.core;

import com.vmware.cis.data.api.QueryService;

/**
 * Holds a QueryService instance and manages the underlying resources, the connection. 
 * <p>
 * To close the connection, call the {@link AutoCloseable#close()} method.
 * </p>
 */
public final class QueryServiceConnection implements AutoCloseable {
   
   private final QueryService _queryService;
   private final AutoCloseable _connection;
   
   /**
    * Both arguments are required. The QueryService is only held here; the connection is what gets
    * released.
    */
   QueryServiceConnection(QueryService queryService, AutoCloseable connection) {
      assert queryService != null;
      assert connection != null;
      _queryService = queryService;
      _connection = connection;
   }
   
   /**
    * Get the managed data service instance.
    * @return an instance of QueryService
    */
   public QueryService getQueryService() {
      return _queryService;
   }
   
   /**
    * Closes the connection associated with the QueryService instance.
    */
   @Override
   public void close() throws Exception {
      // Only the provider connection is closed; the QueryService is not shut down.
      _connection.close();
   }
}
