/*
 * Decides whether a value satisfies one comparator against a match argument. matchValues
 * dispatches on the enum, and most cases delegate to ObjectUtil. GREATER and SMALLER go through
 * ObjectUtil.compare, and any exception from that call counts as no match. rangesBetween builds an
 * inclusive range check from those two helpers.
 */
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.Pair;

public class PropertyConstraintCompUtil {
   /**
    * Invokes the corresponding matcher for the selected {@link Comparator}.
    * @param value - the value to be tested
    * @param matchWith - the matcher argument
    * @param comparator - see {@link Comparator} for supported enum values
    * @return true if the matcher matches, false otherwise
    */
   public static boolean matchValues(Object value, Object matchWith, Comparator comparator) {
      
      // Switching on a null comparator throws NullPointerException before any case is tried.
      switch (comparator) {
         case EQUALS:
            return ObjectUtil.objectsEqual(value, matchWith);
         case NOT_EQUALS:
            return !ObjectUtil.objectsEqual(value, matchWith);
         case EQUALS_ANY_OF:
            return ObjectUtil.equalsAnyOf(value, matchWith);
         case GREATER:
            return greaterThan(value, matchWith);
         case SMALLER:
            return smallerThan(value, matchWith);
         case STARTS_WITH:
            return ObjectUtil.startsWith(value, matchWith);
         case ENDS_WITH:
            return ObjectUtil.endsWith(value, matchWith);
         case CONTAINS:
            return ObjectUtil.contains(value, matchWith);
         case CONTAINS_ANY_OF:
            return ObjectUtil.containsAnyOf(value, matchWith);
         case MATCHES:
         // Both comparators share the same matcher, so they behave identically here.
         case TEXTUALLY_MATCHES:
            return ObjectUtil.matches(value, matchWith);
         case RANGES_BETWEEN:
            return rangesBetween(value, matchWith);
         default:
            throw new UnsupportedOperationException("Unsupported comparator: " + comparator);
      }
   }
   
   /**
    * Any exception from ObjectUtil.compare, for example on values of unrelated types, yields false
    * instead of propagating.
    */
   private static boolean greaterThan(Object value, Object matchWith) {
      try {
         return (ObjectUtil.compare(value, matchWith) > 0);
      } catch (Exception e) {
         return false;
      }
   }
   
   private static boolean smallerThan(Object value, Object matchWith) {
      try {
         return (ObjectUtil.compare(value, matchWith) < 0);
      } catch (Exception e) {
         return false;
      }
   }
   
   /**
    * The bounds are inclusive, and a null bound leaves that side open. For example, 5 in (1, 10)
    * passes both checks and returns true, 5 in (null, 3) fails the end check, and 10 in (1, 10)
    * returns true through the equals test.
    */
   private static boolean rangesBetween(Object value, Object matchWith) {
      if (value == null || matchWith == null) { 
         return false;
      }
      
      if(matchWith instanceof Pair<?, ?>){
         Pair<Object, Object> range = (Pair<Object, Object>)matchWith;

         Object start = range.first;
         Object end = range.second;
         
         // The equals test runs before compare, so a value equal to start returns true immediately
         // without the end bound being checked.
         if (start != null) {
            if (value.equals(start)) {
               return true;
            } else {
               // Because smallerThan returns false when compare throws, an incomparable value is
               // not excluded by this bound.
               if (smallerThan(value, start)) {
                  return false;
               }
            }
         }
         
         if (end != null) {
            if (value.equals(end)) {
               return true;
            } else {
               if (greaterThan(value, end)) {
                  return false;
               }     
            }
         }
         
         return true;
      }else{
         // A non-null argument that is not a Pair throws, whereas a null argument simply returns
         // false above.
         throw new UnsupportedOperationException("The range operation works only if the range is" +
               " specified with a " + Pair.class.getName());
      }
   }
}
