/*
 * Pairs a facet value with the constraint that selects it.
 */
package com.vmware.vise.data.query;

import com.vmware.vise.core.model.data;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.util.ObjectUtil;

/**
 * A facet value with its constraint; equality considers only the value.
 */
@data(base="Object")
public class FacetValue {
   public Object value;
   public Constraint constraint;

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }

      if (!(obj instanceof FacetValue)) {
         return false;
      }
      FacetValue facetValue = (FacetValue) obj;

      // Values that match but carry different constraints are equal and hash alike, so a HashSet
      // keeps only the first such one added.
      return ObjectUtil.objectsEqual(this.value, facetValue.value);
   }

   @Override
   public int hashCode() {
      int result = 17;

      result = 31 * result + ObjectUtil.getHashCode(this.value);

      return result;
   }
}
