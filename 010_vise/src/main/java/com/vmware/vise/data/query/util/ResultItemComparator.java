/*
 * Orders result items by an OrderingCriteria. Specs are tried in order, and within each spec its
 * property names are tried in order. The first non-zero comparison decides the result. Values are
 * fetched with ResultUtil.getPropertyValue, missing or null values rank lowest, and a descending
 * spec negates the result.
 */
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.SortType;
import com.vmware.vise.util.ArrayUtil;

import java.util.Comparator;

/**
 * <code>Comparator</code> implementation for objects of type
 * <code>ResultItem</code> according to a specified <code>OrderingCriteria</code>
 */
public final class ResultItemComparator implements Comparator<ResultItem> {

   /**
    * This may be null, in which case every pair compares as equal.
    */
   private final OrderingCriteria _orderingCriteria;

   public ResultItemComparator(OrderingCriteria orderingCriteria) {
      _orderingCriteria = orderingCriteria;
   }

   @Override
   public int compare(ResultItem item1, ResultItem item2) {
      // Returning 0 for every pair means the stable object sort in Arrays.sort keeps the input
      // order.
      if (_orderingCriteria == null
            || ArrayUtil.isNullOrEmpty(_orderingCriteria.orderingProperties)) {
         return 0;
      }

      for (OrderingPropertySpec orderSpec : _orderingCriteria.orderingProperties) {
         // The direction is chosen per spec and applies to all of that spec's property names.
         boolean isAscending = isOrderingAscending(orderSpec);

         for (String orderingPropName : orderSpec.propertyNames) {
            PropertyValue value1 = ResultUtil.getPropertyValue(item1, orderingPropName);
            PropertyValue value2 = ResultUtil.getPropertyValue(item2, orderingPropName);

            int result = compareTo(value1, value2, isAscending);

            if (result != 0) {
               return result;
            }
         }
      }
      return 0;
   }

   private int compareTo(PropertyValue value1, PropertyValue value2, boolean ascending) {
      boolean v1NullOrEmpty = isValueNull(value1);
      boolean v2NullOrEmpty = isValueNull(value2);
      int result;
      if (v1NullOrEmpty || v2NullOrEmpty) {
         // The null values are considered lower than any other value
         result = (v1NullOrEmpty == v2NullOrEmpty ? 0 : v1NullOrEmpty ? -1 : 1);
      } else {
         result = compareTo(value1.value, value2.value);
      }
      return ascending ? result : -result;
   }

   private int compareTo(Object val1, Object val2) {
      if (val1 instanceof String && val2 instanceof String) {
         // if numbers are compared with string then the numbers will be treated
         // as strings for that call
         String strVal1 = (String) val1;
         String strVal2 = (String) val2;
         // Strings are compared after lowercasing, so "apple" sorts before "Banana".
         return strVal1.toLowerCase().compareTo(strVal2.toLowerCase());
      }

      // Comparable values of mismatched types are passed as they are, so an Integer compared with
      // a String throws ClassCastException.
      if (val1 instanceof Comparable) {
         Comparable<Object> comp1 = (Comparable<Object>) val1;
         return comp1.compareTo(val2);
      }

      // compare the complex objects by their string representations
      return val1.toString().compareToIgnoreCase(val2.toString());
   }

   /**
    * A value counts as null when the property is absent from the item or its value field is null.
    */
   private boolean isValueNull(PropertyValue value) {
      return value == null || value.value == null;
   }

   private boolean isOrderingAscending(OrderingPropertySpec orderingCriteria) {
      // An unset orderingType is treated as ascending.
      return orderingCriteria.orderingType == null
            || orderingCriteria.orderingType == SortType.ASCENDING;
   }
}
