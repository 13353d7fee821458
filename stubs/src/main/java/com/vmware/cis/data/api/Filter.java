/*
 * Stand-in for the CIS data-service query client (com.vmware.cis.data), which is not published:
 * only the members that this project calls.
 */
package com.vmware.cis.data.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The condition of a {@link Query}: predicates joined by one logical operator.
 */
public final class Filter {
   private final List<PropertyPredicate> _criteria;
   private final LogicalOperator _operator;

   public Filter(List<PropertyPredicate> criteria, LogicalOperator operator) {
      if (criteria == null || criteria.isEmpty() || operator == null) {
         throw new IllegalArgumentException("A filter needs predicates and an operator");
      }
      _criteria = Collections.unmodifiableList(new ArrayList<PropertyPredicate>(criteria));
      _operator = operator;
   }

   public List<PropertyPredicate> getCriteria() {
      return _criteria;
   }

   public LogicalOperator getOperator() {
      return _operator;
   }
}
