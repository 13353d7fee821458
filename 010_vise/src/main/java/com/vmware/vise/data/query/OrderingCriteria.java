package com.vmware.vise.data.query;

import java.util.Arrays;

import com.vmware.vise.core.model.data;

/**
 * The properties a result is sorted by, the first one being the primary key.
 */
@data(base="Object")
public class OrderingCriteria {
   /** The ordering properties. */
   public OrderingPropertySpec[] orderingProperties;

   @Override
   public boolean equals(Object obj) {
      return obj == this || (obj instanceof OrderingCriteria
            && Arrays.equals(orderingProperties, ((OrderingCriteria) obj).orderingProperties));
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(orderingProperties);
   }

   @Override
   public String toString() {
      return "OrderingCriteria" + Arrays.toString(orderingProperties);
   }
}
