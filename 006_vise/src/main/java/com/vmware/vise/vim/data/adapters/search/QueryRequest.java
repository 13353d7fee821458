package com.vmware.vise.vim.data.adapters.search;

import com.vmware.vise.search.QuerySpec;
import com.vmware.vise.search.ResponseSpec;
import com.vmware.vise.search.transport.QueryService;
import com.vmware.vise.util.CustomCloneable;

/**
 * A data service query translated into a search, with the query service it goes to.
 */
public final class QueryRequest implements CustomCloneable {
   private final String _queryName;
   private final QuerySpec _querySpec;
   private final ResponseSpec _responseSpec;
   private final com.vmware.vise.data.query.QuerySpec _dsQuerySpec;
   private final QueryService _queryService;

   /**
    * @param dsQuerySpec the data service query this request was translated from
    */
   public QueryRequest(String queryName, QuerySpec querySpec, ResponseSpec responseSpec,
         com.vmware.vise.data.query.QuerySpec dsQuerySpec) {
      this(queryName, querySpec, responseSpec, dsQuerySpec, null);
   }

   private QueryRequest(String queryName, QuerySpec querySpec, ResponseSpec responseSpec,
         com.vmware.vise.data.query.QuerySpec dsQuerySpec, QueryService queryService) {
      _queryName = queryName;
      _querySpec = querySpec;
      _responseSpec = responseSpec;
      _dsQuerySpec = dsQuerySpec;
      _queryService = queryService;
   }

   /**
    * @return a request like the given one that goes to the given query service
    */
   public static QueryRequest buildQueryRequest(QueryRequest request, QueryService queryService) {
      return new QueryRequest(request._queryName, request._querySpec, request._responseSpec,
            request._dsQuerySpec, queryService);
   }

   public String getQueryName() {
      return _queryName;
   }

   public QuerySpec getQuerySpec() {
      return _querySpec;
   }

   public ResponseSpec getResponseSpec() {
      return _responseSpec;
   }

   /**
    * @return the data service query the request was translated from (the same instance)
    */
   public com.vmware.vise.data.query.QuerySpec getDsQuerySpec() {
      return _dsQuerySpec;
   }

   /**
    * @return the query service the request goes to, or null if none is chosen yet
    */
   public QueryService getQueryService() {
      return _queryService;
   }

   /**
    * The search and response specifications are copied; the data service query and the query
    * service are shared.
    */
   @Override
   public QueryRequest getDeepCopy() {
      return new QueryRequest(_queryName,
            _querySpec == null ? null : _querySpec.getDeepCopy(),
            _responseSpec == null ? null : _responseSpec.getDeepCopy(),
            _dsQuerySpec, _queryService);
   }
}
