package com.vmware.vise.vim.data.adapters.search;

import com.vmware.vise.search.QuerySpec;
import com.vmware.vise.search.ResponseSpec;
import com.vmware.vise.search.transport.QueryService;
import com.vmware.vise.util.CustomCloneable;

import java.util.Objects;

/**
 * A data service query translated into a search, with the query service it goes to. Requests
 * are equal when they carry the same specifications, whatever their query service, so the
 * results of one request from several query services are grouped together.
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

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof QueryRequest)) {
         return false;
      }
      QueryRequest other = (QueryRequest) obj;
      return Objects.equals(_queryName, other._queryName)
            && _querySpec == other._querySpec
            && _responseSpec == other._responseSpec
            && _dsQuerySpec == other._dsQuerySpec;
   }

   @Override
   public int hashCode() {
      return Objects.hash(_queryName, System.identityHashCode(_querySpec),
            System.identityHashCode(_responseSpec), System.identityHashCode(_dsQuerySpec));
   }
}
