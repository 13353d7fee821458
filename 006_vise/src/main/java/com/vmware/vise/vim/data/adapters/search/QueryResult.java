package com.vmware.vise.vim.data.adapters.search;

import com.vmware.vise.search.ResultSet;

/**
 * The result of a {@link QueryRequest}.
 */
public final class QueryResult {
   public final ResultSet resultSet;
   public final QueryRequest request;

   public QueryResult(ResultSet resultSet, QueryRequest request) {
      this.resultSet = resultSet;
      this.request = request;
   }
}
