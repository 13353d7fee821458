package com.vmware.vise.search.impl;

/**
 * An element of a generated query that stands for a set of entities.
 */
interface QueryElement {
   String getEntityType();

   void setEntityType(String entityType);

   String getResourceModel();

   void setResourceModel(String resourceModel);

   /**
    * @return the query text of the element, relative to the given parent expression
    */
   String evaluate(String parentExpr);
}
