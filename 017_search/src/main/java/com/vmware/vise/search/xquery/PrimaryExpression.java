package com.vmware.vise.search.xquery;

/**
 * A primary XQuery expression: a literal, a variable, a function call or a parenthesized
 * expression.
 */
public interface PrimaryExpression extends Expression {
}
