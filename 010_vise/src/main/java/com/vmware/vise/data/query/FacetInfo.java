package com.vmware.vise.data.query;

import java.util.Arrays;

import com.vmware.vise.core.model.data;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.util.ObjectUtil;

/**
 * The values found for one facet property.
 */
@data(base="Object")
public class FacetInfo {
   /** The facet property. */
   public PropertySpec propSpec;
   /** The values of the facet. */
   public FacetValue[] facetValues;

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (!(obj instanceof FacetInfo)) {
         return false;
      }
      FacetInfo other = (FacetInfo) obj;
      return ObjectUtil.objectsEqual(propSpec, other.propSpec)
            && Arrays.equals(facetValues, other.facetValues);
   }

   @Override
   public int hashCode() {
      return 31 * ObjectUtil.getHashCode(propSpec) + Arrays.hashCode(facetValues);
   }

   @Override
   public String toString() {
      return "FacetInfo[" + propSpec + ": " + Arrays.toString(facetValues) + "]";
   }
}
