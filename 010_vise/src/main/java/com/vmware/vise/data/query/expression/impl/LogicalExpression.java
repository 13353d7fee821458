package com.vmware.vise.data.query.expression.impl;

import java.util.Arrays;

import com.vmware.vise.data.query.expression.Expression;
import com.vmware.vise.data.query.expression.ExpressionException;

/**
 * Joins boolean expressions; null operands (expressions that could not be built) are
 * skipped.
 */
public class LogicalExpression implements Expression<Boolean> {
   /**
    * The joins, named as the query conjoiners.
    */
   public enum Operator {
      AND,
      OR,
      /** The first operand, and none of the others. */
      EXCEPT
   }

   private final Operator _operator;
   private final Expression<Boolean>[] _operands;

   public LogicalExpression(Operator operator, Expression<Boolean>[] operands) {
      _operator = operator;
      _operands = operands;
   }

   @Override
   public Boolean evaluate() throws ExpressionException {
      boolean first = true;
      boolean result = _operator == Operator.AND;
      for (Expression<Boolean> operand : _operands) {
         if (operand == null) {
            continue;
         }
         boolean value = Boolean.TRUE.equals(operand.evaluate());
         switch (_operator) {
            case AND:
               result = result && value;
               break;
            case OR:
               result = result || value;
               break;
            case EXCEPT:
               result = first ? value : result && !value;
               break;
            default:
               throw new ExpressionException("Unsupported operator " + _operator);
         }
         first = false;
      }
      return result;
   }

   @Override
   public String toString() {
      return _operator + Arrays.toString(_operands);
   }
}
