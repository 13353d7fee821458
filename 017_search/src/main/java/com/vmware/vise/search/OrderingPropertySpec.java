package com.vmware.vise.search;

import com.vmware.vise.data.query.SortType;

import java.util.Arrays;

/**
 * The properties to order by, and the direction.
 */
public class OrderingPropertySpec extends PropertySpec {
   public SortType sortType;

   @Override
   public OrderingPropertySpec getDeepCopy() {
      OrderingPropertySpec c = new OrderingPropertySpec();
      deepCopyTo(c);
      c.sortType = this.sortType;
      return c;
   }
}
