/*
 * Turns a position range into predicate text for selecting items by position, with positions
 * counted from XQUERY_START_INDEX, which is 1. Equal bounds produce just the number, for example
 * (3,3) gives "3". A start above the end means no upper bound and gives position >= start. A start
 * at or below 1 gives only position <= end. Otherwise both comparisons are joined with "and", as
 * for (2,5).
 */
package com.vmware.vise.search.xquery;

/**
 *
 * Class representing the range expression in the xquery language
 */
public class RangeExpression implements Expression {

   public static final int XQUERY_START_INDEX = 1;
   private final int _startIndex;
   private final int _endIndex;
   private static final Expression POSITION_FUNCTION =
      new FunctionExpression(FunctionExpression.Functions.POSITION);

   public RangeExpression(int startIndex, int endIndex) {
      _startIndex = startIndex;
      _endIndex = endIndex;
   }

   public RangeExpression(int position) {
      _startIndex = position;
      _endIndex = position;
   }

   @Override
   public String evaluate() {
      Expression result = null;
      Expression startIndexExpr = new LiteralExpression(String.valueOf(_startIndex));
      LiteralExpression endIndexExpr = new LiteralExpression(String.valueOf(_endIndex));
      if(_startIndex == _endIndex) {
         result = startIndexExpr;
      } else if (_startIndex > _endIndex) {
         result = new ComparisonExpression(POSITION_FUNCTION,
               ComparisonExpression.Operator.GREATER_OR_EQUALS, startIndexExpr);
      } else if (_startIndex <= XQUERY_START_INDEX) {
         result = new ComparisonExpression(POSITION_FUNCTION,
               ComparisonExpression.Operator.LESS_OR_EQUALS, endIndexExpr);
      } else {
         Expression lowerBound =  new ComparisonExpression(POSITION_FUNCTION,
               ComparisonExpression.Operator.GREATER_OR_EQUALS, startIndexExpr);
         Expression upperBound =  new ComparisonExpression(POSITION_FUNCTION,
            ComparisonExpression.Operator.LESS_OR_EQUALS, endIndexExpr);
         result = new LogicalExpression(LogicalExpression.Operator.AND, lowerBound, upperBound);
      }
      return result.evaluate();
   }

}
