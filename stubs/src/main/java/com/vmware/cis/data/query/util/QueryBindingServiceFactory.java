/*
 * Stand-in for the CIS data-service query client (com.vmware.cis.data), which is not published:
 * only the members that this project calls.
 */
package com.vmware.cis.data.query.util;

/**
 * Gives {@link QueryBindingService}s over the query services of a factory.
 */
public final class QueryBindingServiceFactory {
   private final QueryServiceFactory _queryServiceFactory;

   public QueryBindingServiceFactory(QueryServiceFactory queryServiceFactory) {
      if (queryServiceFactory == null) {
         throw new IllegalArgumentException("Query service factory is required");
      }
      _queryServiceFactory = queryServiceFactory;
   }

   public QueryBindingService getQueryBindingService() {
      return new QueryBindingService(_queryServiceFactory.getQueryService());
   }
}
