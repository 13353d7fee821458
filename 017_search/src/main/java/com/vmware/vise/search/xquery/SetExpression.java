/*
 * Combines evaluated operands with intersect, union or except. A single operand is returned as
 * evaluated, without parentheses. Union is not written with the union keyword; it becomes
 * fn:distinct-nodes over a SequenceExpression, for example "fn:distinct-nodes((a, b))".
 */
package com.vmware.vise.search.xquery;

/**
 *
 * Class representing the set expressions (intersect, union, except) in the xquery language
 */
public class SetExpression implements Expression {
   private final Operator _operator;
   private final Expression[] _operands;


   public enum Operator {
      INTERSECT {
         @Override
         public String toString() {
            return "intersect";
         }
      },
      UNION {
         @Override
         public String toString() {
            return "union";
         }
      },
      EXCEPT {
         @Override
         public String toString() {
            return "except";
         }
      }
   }

   public SetExpression(Expression left, Operator operator, Expression right) {
      _operator = operator;
      _operands = new Expression[2];
      _operands[0] = left;
      _operands[1] = right;
   }

   public SetExpression(Operator operator, Expression... operands) {
      _operator = operator;
      _operands = operands;
   }

   @Override
   public String evaluate() {
      if(_operands.length == 1) {
         return _operands[0].evaluate();
      }
      if(_operator == Operator.UNION) {
         Expression sequence = new SequenceExpression(_operands);
         return new FunctionExpression(FunctionExpression.Functions.DISTINCT_NODES, sequence).evaluate();
      }
      // Each operand is parenthesized and the operator sits between them, for example INTERSECT
      // over "a" and "b" gives "(a) intersect (b)". Three operands chain left to right in the same
      // way.
      StringBuilder sb = new StringBuilder();
      sb.append('(');
      for(int i = 0; i < _operands.length; i++) {
         sb.append(_operands[i].evaluate());
         if(i < _operands.length - 1) {
            sb.append(')').append(' ').append(_operator.toString()).append(' ').append('(');
         }
      }
      sb.append(')');
      return sb.toString();
   }
}
