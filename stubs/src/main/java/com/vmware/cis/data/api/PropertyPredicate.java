/*
 * Stand-in for the CIS data-service query client (com.vmware.cis.data), which is not published:
 * only the members that this project calls.
 */
package com.vmware.cis.data.api;

/**
 * A condition on one property: property, operator and the value compared with.
 */
public final class PropertyPredicate {

   /** The comparison operators. */
   public enum ComparisonOperator {
      EQUAL,
      IN
   }

   private final String _property;
   private final ComparisonOperator _operator;
   private final Object _comparableValue;

   public PropertyPredicate(String property, ComparisonOperator operator, Object comparableValue) {
      _property = property;
      _operator = operator;
      _comparableValue = comparableValue;
   }

   public String getProperty() {
      return _property;
   }

   public ComparisonOperator getOperator() {
      return _operator;
   }

   public Object getComparableValue() {
      return _comparableValue;
   }
}
