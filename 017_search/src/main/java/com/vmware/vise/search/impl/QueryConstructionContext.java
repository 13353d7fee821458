package com.vmware.vise.search.impl;

import java.util.List;

/**
 * For each search request, this class will be used to store context together
 * with QueryConstraintVisitor.
 * 
 * NOT THREAD SAFE
 */
final class QueryConstructionContext {
   public List<EntitySetDescriptor> resultEntitySetDescriptorList;
   public QueryExpr conditional;
   public ConstraintInternal constraint;
   public EntitySetDescriptor returnEntityProvider;
   
   public QueryConstructionContext() { }
   
   /**
    * Shallow copy: the list and every referenced object are shared with the source context.
    */
   public QueryConstructionContext(QueryConstructionContext c) {
      resultEntitySetDescriptorList = c.resultEntitySetDescriptorList;
      conditional = c.conditional;
      constraint = c.constraint;
      returnEntityProvider = c.returnEntityProvider;
   }
}
