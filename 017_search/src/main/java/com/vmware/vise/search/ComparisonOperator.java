package com.vmware.vise.search;

/**
 * The comparison of a {@link SimplePropertyConstraint}.
 */
public enum ComparisonOperator {
   EQUALS,
   NOT_EQUALS,
   GREATER,
   GREATER_OR_EQUALS,
   SMALLER,
   SMALLER_OR_EQUALS,
   CONTAINS,
   CONTAINS_ANY_OF,
   EQUALS_ANY_OF,
   STARTS_WITH,
   ENDS_WITH,
   MATCHES,
   RANGES_BETWEEN,
   TEXTUALLY_MATCHES
}
