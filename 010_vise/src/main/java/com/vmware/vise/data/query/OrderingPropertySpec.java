package com.vmware.vise.data.query;

import com.vmware.vise.core.model.data;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.util.ObjectUtil;

/**
 * A property to sort by, and the direction.
 */
@data(base="Object")
public class OrderingPropertySpec extends PropertySpec {
   /** The sort direction. */
   public SortType orderingType;

   @Override
   public boolean equals(Object obj) {
      return super.equals(obj)
            && ObjectUtil.objectsEqual(orderingType, ((OrderingPropertySpec) obj).orderingType);
   }

   @Override
   public int hashCode() {
      return 31 * super.hashCode() + ObjectUtil.getHashCode(orderingType);
   }

   @Override
   public OrderingPropertySpec clone() throws CloneNotSupportedException {
      return (OrderingPropertySpec) super.clone();
   }

   @Override
   public String toString() {
      return super.toString() + " " + orderingType;
   }
}
