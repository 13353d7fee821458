package com.vmware.vise.data.query.expression.impl;

import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.expression.Expression;

/**
 * Builds expressions.
 */
public final class ExpressionUtil {
   private ExpressionUtil() {
   }

   /**
    * An expression whose value is the given value.
    */
   public static <T> Expression<T> buildExpressionFromValue(final T value) {
      return new Expression<T>() {
         @Override
         public T evaluate() {
            return value;
         }

         @Override
         public String toString() {
            return String.valueOf(value);
         }
      };
   }

   public static ComparisonExpression.Operator toComparisonExpressionOperator(
         Comparator comparator) {
      return ComparisonExpression.Operator.valueOf(comparator.name());
   }

   public static LogicalExpression.Operator toLogicalExpressionOperator(Conjoiner conjoiner) {
      return LogicalExpression.Operator.valueOf(conjoiner.name());
   }
}
