package com.vmware.vise.data.query.expression;

/**
 * An expression evaluated in memory.
 */
public interface Expression<T> {
   /**
    * The value of the expression.
    */
   T evaluate() throws ExpressionException;
}
