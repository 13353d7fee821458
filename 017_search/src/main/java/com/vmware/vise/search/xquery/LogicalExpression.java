/*
 * Joins evaluated operands with " and " or " or ", taken from the Operator's toString. No
 * parentheses are added, so callers that mix operators must wrap operands in
 * ParenthesizedExpression to keep precedence. The two-argument constructor always creates exactly
 * two operands; the varargs one uses the given array as is.
 */
package com.vmware.vise.search.xquery;

import com.vmware.vise.search.util.Strings;

/**
 *
 * Class representing the logical expression in the xquery language
 */
public class LogicalExpression implements Expression {

   private final Operator _operator;
   private final Expression[] _operands;

   public enum Operator {
      AND {
         @Override
         public String toString() {
            return "and";
         }
      },
      OR {
         @Override
         public String toString() {
            return "or";
         }
      }
   }

   public LogicalExpression(Expression left, Operator operator, Expression right) {
      _operator = operator;
      _operands = new Expression[2];
      _operands[0] = left;
      _operands[1] = right;
   }

   public LogicalExpression(Operator operator, Expression... operands) {
      _operator = operator;
      _operands = operands;
   }

   @Override
   public String evaluate() {
      Expression expr = null;
      String[] operands = new String[_operands.length];
      int index = 0;
      for (Expression operand : _operands) {
         expr = operand;
         operands[index++] = expr.evaluate();
      }
      // For example, OR over "a", "b" and "c" gives "a or b or c"; the format on the next line
      // returns the joined text unchanged.
      String od = Strings.join(String.format(" %1$s ", _operator.toString()), operands);
      return String.format("%1$s", od);
   }
}
