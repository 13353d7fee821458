package com.vmware.vise.data.query;

import java.util.Arrays;

import com.vmware.vise.core.model.data;
import com.vmware.vise.util.ObjectUtil;

/**
 * How the result of a query is shaped: paging, ordering and facets.
 */
@data(base="Object")
public class ResultSpec {
   /** The most items to return; null for all. */
   public Integer maxResultCount;
   /** The index of the first item to return. */
   public Integer offset;
   /** The order of the items. */
   public OrderingCriteria order;
   /** The facets to compute. */
   public FacetSpec[] facets;

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (!(obj instanceof ResultSpec)) {
         return false;
      }
      ResultSpec other = (ResultSpec) obj;
      return ObjectUtil.objectsEqual(maxResultCount, other.maxResultCount)
            && ObjectUtil.objectsEqual(offset, other.offset)
            && ObjectUtil.objectsEqual(order, other.order)
            && Arrays.equals(facets, other.facets);
   }

   @Override
   public int hashCode() {
      int result = 17;
      result = 31 * result + ObjectUtil.getHashCode(maxResultCount);
      result = 31 * result + ObjectUtil.getHashCode(offset);
      result = 31 * result + ObjectUtil.getHashCode(order);
      result = 31 * result + Arrays.hashCode(facets);
      return result;
   }

   @Override
   public String toString() {
      return "ResultSpec[maxResultCount=" + maxResultCount + ", offset=" + offset
            + ", order=" + order + ", facets=" + Arrays.toString(facets) + "]";
   }
}
