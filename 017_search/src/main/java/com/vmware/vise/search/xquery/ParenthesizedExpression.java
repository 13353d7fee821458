/*
 * Evaluates the wrapped expression and surrounds it with parentheses, for example "a or b" becomes
 * "(a or b)". It is used to force grouping.
 */
package com.vmware.vise.search.xquery;

import com.vmware.vise.util.ValidationUtil;

/**
 *
 * Class representing a parenthesized expression in the xquery language.
 */
public class ParenthesizedExpression implements PrimaryExpression {

   private final Expression _expr;

   public ParenthesizedExpression(Expression expr) {
      ValidationUtil.paramsNotNull(expr);
      _expr = expr;
   }

   @Override
   public String evaluate() {
      StringBuilder sb = new StringBuilder();
      sb.append('(').append(_expr.evaluate()).append(')');
      return sb.toString();
   }

}
