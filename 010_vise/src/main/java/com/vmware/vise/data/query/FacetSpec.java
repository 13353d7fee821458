/*
 * Wraps the property spec that facets are fetched from. Equality and hashing use only that spec,
 * and clone copies the spec too.
 */
package com.vmware.vise.data.query;

import com.vmware.vise.core.model.data;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.util.ObjectUtil;

/**
 * A collection of facet spec(s) is passed along a query.
 */
@data(base="Object")
public class FacetSpec implements Cloneable {
   /**
    * Property specification from which facets will be fetched.
    */
   public PropertySpec propSpec;

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }

      if (!(obj instanceof FacetSpec)) {
         return false;
      }

      FacetSpec facetSpec = (FacetSpec) obj;

      return ObjectUtil.objectsEqual(this.propSpec, facetSpec.propSpec);
   }

   @Override
   public int hashCode() {
      int result = 17;

      result = 31 * result + ObjectUtil.getHashCode(this.propSpec);

      return result;
   }

   @Override
   public FacetSpec clone() throws CloneNotSupportedException {
      FacetSpec cloned = (FacetSpec) super.clone();

      // super.clone alone would share the spec. Cloning it lets the copy's spec be changed without
      // touching the original, but propSpec must be non-null because clone is called on it
      // directly.
      cloned.propSpec = this.propSpec.clone();

      return cloned;
   }
}
