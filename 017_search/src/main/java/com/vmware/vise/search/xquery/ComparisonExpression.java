package com.vmware.vise.search.xquery;

/**
 * A general comparison of two expressions, e.g. <code>$a = 'x'</code>.
 */
public class ComparisonExpression implements Expression {

   public enum Operator {
      EQUALS("="),
      NOT_EQUALS("!="),
      LESS_THAN("<"),
      LESS_OR_EQUALS("<="),
      GREATER_THAN(">"),
      GREATER_OR_EQUALS(">=");

      private final String _symbol;

      Operator(String symbol) {
         _symbol = symbol;
      }

      @Override
      public String toString() {
         return _symbol;
      }
   }

   private final Expression _left;
   private final Operator _operator;
   private final Expression _right;

   public ComparisonExpression(Expression left, Operator operator, Expression right) {
      _left = left;
      _operator = operator;
      _right = right;
   }

   @Override
   public String evaluate() {
      return String.format("%1$s %2$s %3$s", _left.evaluate(), _operator, _right.evaluate());
   }
}
