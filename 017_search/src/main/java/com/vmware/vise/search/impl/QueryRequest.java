package com.vmware.vise.search.impl;

import com.vmware.vise.search.QuerySpec;
import com.vmware.vise.search.ResponseSpec;

/**
 * A search request: what to search for and what to return.
 */
final class QueryRequest {
   final QuerySpec querySpec;
   final ResponseSpec responseSpec;

   QueryRequest(QuerySpec querySpec, ResponseSpec responseSpec) {
      this.querySpec = querySpec;
      this.responseSpec = responseSpec;
   }
}
