package com.vmware.vise.data.query.expression.impl;

import java.util.Collection;

import com.vmware.vise.data.query.expression.Expression;
import com.vmware.vise.data.query.expression.ExpressionException;
import com.vmware.vise.util.ObjectUtil;

/**
 * Compares the values of two expressions.
 */
public class ComparisonExpression implements Expression<Boolean> {
   /**
    * The comparisons, named as the query comparators.
    */
   public enum Operator {
      EQUALS,
      NOT_EQUALS,
      EQUALS_ANY_OF,
      GREATER,
      GREATER_OR_EQUALS,
      SMALLER,
      SMALLER_OR_EQUALS,
      STARTS_WITH,
      ENDS_WITH,
      CONTAINS,
      CONTAINS_ANY_OF,
      MATCHES,
      TEXTUALLY_MATCHES,
      RANGES_BETWEEN
   }

   private final Expression<?> _left;
   private final Operator _operator;
   private final Expression<?> _right;

   public ComparisonExpression(Expression<?> left, Operator operator, Expression<?> right) {
      _left = left;
      _operator = operator;
      _right = right;
   }

   @Override
   public Boolean evaluate() throws ExpressionException {
      Object left = _left == null ? null : _left.evaluate();
      Object right = _right == null ? null : _right.evaluate();
      try {
         switch (_operator) {
            case EQUALS:
               return ObjectUtil.objectsEqual(left, right);
            case NOT_EQUALS:
               return !ObjectUtil.objectsEqual(left, right);
            case EQUALS_ANY_OF:
               return ObjectUtil.equalsAnyOf(left, right);
            case GREATER:
               return ObjectUtil.compare(left, right) > 0;
            case GREATER_OR_EQUALS:
               return ObjectUtil.compare(left, right) >= 0;
            case SMALLER:
               return ObjectUtil.compare(left, right) < 0;
            case SMALLER_OR_EQUALS:
               return ObjectUtil.compare(left, right) <= 0;
            case STARTS_WITH:
               return ObjectUtil.startsWith(left, right);
            case ENDS_WITH:
               return ObjectUtil.endsWith(left, right);
            case CONTAINS:
               return ObjectUtil.contains(left, right);
            case CONTAINS_ANY_OF:
               return ObjectUtil.containsAnyOf(left, right);
            case MATCHES:
               return ObjectUtil.matches(left, right);
            case TEXTUALLY_MATCHES:
               return left != null && right != null && String.valueOf(left).toLowerCase()
                     .contains(String.valueOf(right).toLowerCase());
            case RANGES_BETWEEN:
               return isBetween(left, right);
            default:
               throw new ExpressionException("Unsupported operator " + _operator);
         }
      } catch (RuntimeException e) {
         throw new ExpressionException(e);
      }
   }

   private static boolean isBetween(Object value, Object range) throws ExpressionException {
      Object[] bounds;
      if (range instanceof Object[]) {
         bounds = (Object[]) range;
      } else if (range instanceof Collection) {
         bounds = ((Collection<?>) range).toArray();
      } else {
         throw new ExpressionException("A range needs two bounds: " + range);
      }
      if (bounds.length != 2) {
         throw new ExpressionException("A range needs two bounds: " + range);
      }
      return ObjectUtil.compare(value, bounds[0]) >= 0
            && ObjectUtil.compare(value, bounds[1]) <= 0;
   }

   @Override
   public String toString() {
      return "(" + _left + " " + _operator + " " + _right + ")";
   }
}
