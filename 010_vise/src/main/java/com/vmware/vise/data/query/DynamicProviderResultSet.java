/*
 * Extends ResultSet with three flags that say whether a provider's result is sorted, paged and
 * allows a fallback request. Equality and hashing add these flags on top of the inherited
 * ResultSet state.
 */
package com.vmware.vise.data.query;

import com.vmware.vise.util.ObjectUtil;

public class DynamicProviderResultSet extends ResultSet {
   public boolean sorted;
   public boolean paged;
   public boolean allowFallbackRequest;

   public DynamicProviderResultSet() {

   }

   /**
    * Copy properties from another {@code DynamicProviderResultSet} instance
    */
   public DynamicProviderResultSet(DynamicProviderResultSet that) {
      // Assigns each field in turn, so reference fields such as items and facets are shared with
      // the source set rather than copied.
      this.queryName = that.queryName;
      this.totalMatchedObjectCount = that.totalMatchedObjectCount;
      this.items = that.items;
      this.facets = that.facets;
      this.error = that.error;
      this.sorted = that.sorted;
      this.paged = that.paged;
      this.allowFallbackRequest = that.allowFallbackRequest;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }

      if (!(obj instanceof DynamicProviderResultSet)) {
         return false;
      }

      DynamicProviderResultSet dynamicResultSet = (DynamicProviderResultSet) obj;

      // Two sets are equal only when all three flags match and super.equals also accepts the
      // inherited ResultSet state.
      return this.sorted == dynamicResultSet.sorted &&
         this.paged == dynamicResultSet.paged &&
         this.allowFallbackRequest == dynamicResultSet.allowFallbackRequest &&
         super.equals(dynamicResultSet);
   }

   @Override
   public int hashCode() {
      // The hash starts from the base class hash, so sets that differ only in inherited fields
      // still tend to hash differently.
      int result = super.hashCode();

      result = 31 * result + ObjectUtil.getHashCode(this.sorted);
      result = 31 * result + ObjectUtil.getHashCode(this.paged);
      result = 31 * result + ObjectUtil.getHashCode(this.allowFallbackRequest);

      return result;
   }
}
