/*
 * Stand-in for the CIS data-service query client (com.vmware.cis.data), which is not published:
 * only the members that this project calls.
 */
package com.vmware.cis.data.api;

/**
 * One sort key of a {@link Query}: a property and its direction.
 */
public final class SortCriterion {

   /** The directions of a sort. */
   public enum SortDirection {
      ASCENDING,
      DESCENDING
   }

   private final String _property;
   private final SortDirection _direction;

   public SortCriterion(String property) {
      this(property, SortDirection.ASCENDING);
   }

   public SortCriterion(String property, SortDirection direction) {
      if (property == null || direction == null) {
         throw new IllegalArgumentException("Property and direction are required");
      }
      _property = property;
      _direction = direction;
   }

   public String getProperty() {
      return _property;
   }

   public SortDirection getSortDirection() {
      return _direction;
   }
}
