package com.vmware.vise.search.impl;

import com.vmware.vise.search.ConstraintConjoiner;

/**
 * A node of the query expression tree built from a constraint tree.
 */
interface QueryExpr extends QueryElement {
   QueryElement getParent();

   void setParent(QueryElement parent);

   String getExpr();

   void setExpr(String expr);

   ConstraintConjoiner getConjoiner();

   void setConjoiner(ConstraintConjoiner conjoiner);

   void addChild(QueryExpr expr);

   QueryExpr[] getChildren();

   void removeChild(QueryExpr expr);

   void replaceChild(QueryExpr oldExpr, QueryExpr newExpr);

   /**
    * @return true if the expression has neither text nor children
    */
   boolean isUnset();

   /**
    * Removes the text, the children and the conjoiner.
    */
   void clear();
}
