package com.vmware.vise.search.transport;

/**
 * Thrown when a query is sent to a query service that is being disposed.
 */
public class QueryServiceDisposedException extends QueryServiceException {
   private static final long serialVersionUID = 1L;

   public QueryServiceDisposedException() {
      super();
   }
}
