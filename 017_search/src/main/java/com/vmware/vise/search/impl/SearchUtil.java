package com.vmware.vise.search.impl;

import com.vmware.vise.util.StringUtil;

/**
 * Common logic intended to help query processing.
 */
final class SearchUtil {
    
    static final String ALL_PROPERTIES = "*";

    /**
     * Checks whether the input string is equivalent to the
     * string representation of a root type.
     *
     * @param input to check against
     * @return boolean true if input is equivalent to root type, false
     *  otherwise
     */
    public static boolean representsAllTypes(String input) {

        // Null and empty count as all types, as do the string forms of both the all-types and the
        // root typerefs.
        return StringUtil.isNullOrEmpty(input)
                // check typeref representation of all types
                || input.equals(TypeRefUtils.ALL_TYPES_TYPEREF.toString())
                // check typeref representation of the root type
                || input.equals(TypeRefUtils.ROOT_TYPEREF.toString());

    } // representsAllTypes

    /**
     * Checks whether the input string is equivalent to the all-properties
     * string representation.
     *
     * @param input to check against
     * @return boolean true if input is equivalent to all-properties string representation
     */
    public static boolean representsAllProperties(String input) {

        // Null, empty and "*" all mean every property.
        return StringUtil.isNullOrEmpty(input) || input.equals(ALL_PROPERTIES);

    } // representsAllProperties
}
