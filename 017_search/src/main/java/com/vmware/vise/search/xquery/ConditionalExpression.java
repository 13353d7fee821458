/*
 * Builds the text of an XQuery conditional by evaluating the test, then and else sub-expressions
 * in that order. Only the test is wrapped in parentheses; for example, test "a", then "b" and else
 * "c" give "if (a) then b else c". Nested conditionals in the branches are not parenthesized.
 */
package com.vmware.vise.search.xquery;

/**
 *
 * Class representing the conditional xquery expression
 * if TestExpr then ThenExpr else ElseExpr
 */
public final class ConditionalExpression implements Expression {
   private final Expression _testExpression;
   private final Expression _thenExpression;
   private final Expression _elseExpression;

   public ConditionalExpression(Expression testExpr, Expression thenExpr, Expression elseExpr) {
      _testExpression = testExpr;
      _thenExpression = thenExpr;
      _elseExpression = elseExpr;
   }

   @Override
   public String evaluate() {
      String test = _testExpression.evaluate();
      String then = _thenExpression.evaluate();
      String elseExpr = _elseExpression.evaluate();

      StringBuilder sb = new StringBuilder();
      sb.append("if").append(' ').append('(').append(test).append(')').append(' ')
         .append("then").append(' ').append(then).append(' ')
         .append("else").append(' ').append(elseExpr);
      return sb.toString();
   }
}
