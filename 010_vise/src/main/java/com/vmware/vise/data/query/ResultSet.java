package com.vmware.vise.data.query;

import java.util.Arrays;

import com.vmware.vise.core.model.data;
import com.vmware.vise.util.ObjectUtil;

/**
 * The result of one query: the matching items, facets, or the error that stopped it.
 */
@data(base="Object")
public class ResultSet {
   /** The name of the query that produced this result. */
   public String queryName;
   /** The number of objects that matched, before paging. */
   public Integer totalMatchedObjectCount;
   /** The items of the (paged) result. */
   public ResultItem[] items;
   /** The facets requested by the query. */
   public FacetInfo[] facets;
   /** The error, if the query failed. */
   public Exception error;

   public ResultSet() {
   }

   /**
    * Shallow copy of the given result set.
    */
   public ResultSet(ResultSet other) {
      this.queryName = other.queryName;
      this.totalMatchedObjectCount = other.totalMatchedObjectCount;
      this.items = other.items;
      this.facets = other.facets;
      this.error = other.error;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (!(obj instanceof ResultSet)) {
         return false;
      }
      ResultSet other = (ResultSet) obj;
      return ObjectUtil.objectsEqual(queryName, other.queryName)
            && ObjectUtil.objectsEqual(totalMatchedObjectCount, other.totalMatchedObjectCount)
            && Arrays.equals(items, other.items)
            && Arrays.equals(facets, other.facets)
            && ObjectUtil.objectsEqual(error, other.error);
   }

   @Override
   public int hashCode() {
      int result = 17;
      result = 31 * result + ObjectUtil.getHashCode(queryName);
      result = 31 * result + ObjectUtil.getHashCode(totalMatchedObjectCount);
      result = 31 * result + Arrays.hashCode(items);
      result = 31 * result + Arrays.hashCode(facets);
      result = 31 * result + ObjectUtil.getHashCode(error);
      return result;
   }

   @Override
   public String toString() {
      return "ResultSet[queryName=" + queryName + ", totalMatchedObjectCount="
            + totalMatchedObjectCount + ", items=" + Arrays.toString(items)
            + ", facets=" + Arrays.toString(facets) + ", error=" + error + "]";
   }
}
