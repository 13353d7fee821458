package com.vmware.vise.search;

/**
 * A query expression with the context it is written for.
 */
public final class QueryExprInfo {
   public QueryContextType queryType;
   public String expression;

   @Override
   public String toString() {
      return queryType + ": " + expression;
   }
}
