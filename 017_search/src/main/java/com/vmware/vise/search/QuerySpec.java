package com.vmware.vise.search;

import com.vmware.vise.search.transport.QueryOptions;
import com.vmware.vise.util.CustomCloneable;

/**
 * QuerySpec - The query can be:
 * 
 * -simple - consisting of single value (object type for which the selection will be performed)
 * -complex - for more complex query, a DSL constraint will be computed according the set of selection 
 * and filtering criteria. Will be exposed via QueryGenerator/ConstraintFactory interfaces
 * 
 */
public final class QuerySpec implements CustomCloneable {
   // selection criteria -  either simple or complex constraint
   public String name;
   public Constraint constraint;
   
   // filtering criteria (can be null)
   public QueryOptions options; 
   
   @Override
   public QuerySpec getDeepCopy() {
      // The constraint and options get their own copies. Either one may be null and then stays
      // null.
      QuerySpec c = new QuerySpec();
      if (this.constraint != null) {
         c.constraint = this.constraint.getDeepCopy();
      }
      if (this.options != null) {
         c.options = this.options.getDeepCopy();
      }
      // The name is shared rather than copied, which is harmless because String is immutable.
      c.name = this.name;
      return c;
   }  
}
