/*
 * Renders an XQuery let binding by evaluating the variable reference and then the bound
 * expression. For example, a variable evaluating to "v" and an expression evaluating to "e" give
 * "let v := e". Both parts are required non-null at construction.
 */
package com.vmware.vise.search.xquery;

import com.vmware.vise.util.ValidationUtil;

/**
 *
 * Class representing the xquery LetClause expression
 */
public class LetClauseExpression implements Expression {
   private static final String ASSIGNMENT_OPERATOR = ":=";
   private final VarRefExpression _varRefExpr;
   private final Expression _exprSingle;

   public LetClauseExpression(VarRefExpression varRefExpr, Expression exprSingle) {
      ValidationUtil.paramsNotNull(varRefExpr, exprSingle);
      _varRefExpr = varRefExpr;
      _exprSingle = exprSingle;
   }

   @Override
   public String evaluate() {
      String var = _varRefExpr.evaluate();
      String expr = _exprSingle.evaluate();

      StringBuilder sb = new StringBuilder();
      sb.append("let").append(' ').append(var).append(' ').append(ASSIGNMENT_OPERATOR).append(' ').append(expr);
      return sb.toString();
   }
}
