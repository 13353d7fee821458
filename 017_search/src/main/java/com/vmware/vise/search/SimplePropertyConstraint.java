package com.vmware.vise.search;

/**
 * Compares a property with one or more values.
 */
public interface SimplePropertyConstraint extends Constraint {
   String getProperty();

   void setProperty(String property);

   ComparisonOperator getComparisonOperator();

   void setComparisonOperator(ComparisonOperator operator);

   Object[] getComparativeValues();

   void setComparativeValues(Object[] comparativeValues);

   @Override
   SimplePropertyConstraint getDeepCopy();
}
