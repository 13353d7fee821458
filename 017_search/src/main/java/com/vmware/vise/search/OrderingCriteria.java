package com.vmware.vise.search;

/**
 * How the matches of a search are ordered: by the applicable properties, in turn.
 */
public class OrderingCriteria {
   public OrderingType orderingType;

   public OrderingPropertySpec[] applicableProperties;
}
