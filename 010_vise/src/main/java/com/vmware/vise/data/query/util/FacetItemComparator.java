package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.FacetValue;

import java.util.Comparator;

/**
 * Class for comparing two <code>FacetValue</code> objects
 */
public final class FacetItemComparator implements Comparator<FacetValue> {

   @Override
   public int compare(FacetValue left, FacetValue right) {
      int result = 0;
      // A null item or value is reported equal to anything, so where it lands in a sorted list is
      // left to the sort algorithm.
      if (left == null || left.value == null || right == null || right.value == null) {
         return result;
      }

      Object val1 = left.value;
      Object val2 = right.value;
      if (val1 instanceof String && val2 instanceof String) {
         // if numbers are compared with string then the numbers will be treated
         // as strings for that call
         String strVal1 = (String) val1;
         String strVal2 = (String) val2;
         // Case is ignored by lowercasing both values, so "Apple" and "apple" compare equal.
         result = strVal1.toLowerCase().compareTo(strVal2.toLowerCase());
      } else if (val1 instanceof Comparable) {
         Comparable<Object> comp1 = (Comparable<Object>) val1;
         // Comparable values of different types may throw ClassCastException from compareTo.
         result = comp1.compareTo(val2);
      } else {
         // compare the complex objects by their string representations
         result = left.value.toString().compareToIgnoreCase(
            right.value.toString());
      }
    
      return result;
  }
}
