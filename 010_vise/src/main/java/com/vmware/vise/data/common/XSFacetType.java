package com.vmware.vise.data.common;

/**
 * The XML schema facet kinds.
 */
public enum XSFacetType {
   ENUMERATION,
   PATTERN,
   LENGTH,
   MIN_LENGTH,
   MAX_LENGTH,
   MIN_INCLUSIVE,
   MAX_INCLUSIVE,
   MIN_EXCLUSIVE,
   MAX_EXCLUSIVE,
   TOTAL_DIGITS,
   FRACTION_DIGITS,
   WHITE_SPACE
}
