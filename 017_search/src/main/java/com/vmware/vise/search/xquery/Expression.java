package com.vmware.vise.search.xquery;

/**
 * A node of an XQuery expression tree.
 */
public interface Expression {
   /**
    * @return the XQuery text of this expression
    */
   String evaluate();
}
