/*
 * Renders a predicate as query text. A leaf with a non-empty expression string returns that
 * string. Otherwise the children are rendered against the same context item and joined with the
 * logical operator mapped from the conjoiner.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.search.util.Strings;
import com.vmware.vise.search.xquery.Expression;
import com.vmware.vise.search.xquery.LiteralExpression;
import com.vmware.vise.search.xquery.LogicalExpression;
import com.vmware.vise.search.xquery.ParenthesizedExpression;
import com.vmware.vise.search.xquery.XQueryUtils;

/**
 * 
 * Represents the predicates of an expression. Predicate expressions are 
 * constructed wherever possibly from simple property constraints
 * 
 */
final class PredicateExpr extends QueryExprBase {

   @Override
   public String evaluate(String contextItem) {
      QueryExpr[] decomposedExprs = getChildren();
      String expr = getExpr();
      // Children take priority: if any exist, the stored expression is ignored. A leaf's string is
      // returned as is, whatever the contextItem.
      if(decomposedExprs.length > 0 || Strings.isNullOrEmpty(expr)) {
         Expression[] exprs = new Expression[decomposedExprs.length];
         int i = 0;
         for (QueryExpr e : decomposedExprs) {
            String exprStr = e.evaluate(contextItem);
            exprs[i++] = new LiteralExpression(exprStr);
         }
   
         LogicalExpression.Operator operator = XQueryUtils.toLogicalXQueryOperator(getConjoiner());
         Expression logicalExpr = new LogicalExpression(operator, exprs);
         // Parentheses are added only when there are at least two operands, so one child renders
         // without extra parentheses.
         logicalExpr = exprs.length > 1 ? new ParenthesizedExpression(logicalExpr)
               : logicalExpr;
   
         return logicalExpr.evaluate();
      } else {
         return expr;
      }
   }
}
