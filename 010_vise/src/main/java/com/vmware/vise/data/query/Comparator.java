package com.vmware.vise.data.query;

/**
 * How a PropertyConstraint compares the property with its comparable value.
 */
public enum Comparator {
   EQUALS,
   NOT_EQUALS,
   EQUALS_ANY_OF,
   GREATER,
   GREATER_OR_EQUALS,
   SMALLER,
   SMALLER_OR_EQUALS,
   STARTS_WITH,
   ENDS_WITH,
   CONTAINS,
   CONTAINS_ANY_OF,
   MATCHES,
   TEXTUALLY_MATCHES,
   RANGES_BETWEEN
}
