package com.vmware.psc.util;

/**
 * Contains common utility methods related to validation.
 * 
 */
public final class ValidationUtil {

    /******************************************************************* Utilities for controller validation **/

    /**
     * Returns normally if none of the {@code args} are null and throws an
     * {@code IllegalArgumentException} otherwise.
     * 
     * @param args not {@code null}. Args values are not allowed to be {@code null}
     * @throws IllegalArgumentException if any of the arguments are null
     */
    public static void paramsNotNull(Object... args) {

        // A bare null argument arrives as a null array, not as a one-element array.
        if (args == null) {
            throw new IllegalArgumentException("Null argument args");
        }
        for (int i = 0; i < args.length; i++) {
            // Indexes count from 0 in call order. An empty argument list passes.
            if (args[i] == null) {
                throw new IllegalArgumentException("Null param at index: " + i);
            }
        }
    }
}
