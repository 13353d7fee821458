package com.vmware.vise.search;

import com.vmware.vise.util.CustomCloneable;

/**
 * A search constraint: selects the objects of the search target type.
 */
public interface Constraint extends CustomCloneable {
   /**
    * @return the type searched for; the root type when none is set
    */
   String getSearchTarget();

   void setSearchTarget(String searchTarget);

   @Override
   Constraint getDeepCopy();
}
