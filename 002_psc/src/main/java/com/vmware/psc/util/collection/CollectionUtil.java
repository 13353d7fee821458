package com.vmware.psc.util.collection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Utility functions for collection.
 */
public class CollectionUtil {
    /**
     * Returns true if {@code collection} is {@code null} or is empty.
     * 
     * @param collection can be {@code null}
     * @return {@code true} if {@code collection} is {@code null} or is empty
     */
    public static boolean isNullOrEmpty(@Nullable Collection<?> collection) {
        // A non-null collection is asked whether it is empty.
        return collection == null || collection.isEmpty();
    }

    /**
     * Transforms an array into unmodifiable list.
     * 
     * @param array can be {@code null}
     * @param nullsToEmpty if set to {@code true} and {@code array} is {@code null} then empty list is returned,
     *        otherwise {@code null} is returned.
     * @return unmodifiable list or null if the array is null and {@code nullsToEmpty} flag is {@code false}
     */
    @Nullable
    public static <T> List<T> toUnmodifiableList(@Nullable T[] array, boolean nullsToEmpty) {
        if (array == null) {
            // The same null input can give an empty list or null, depending on the flag. Callers
            // choose which one they handle.
            return nullsToEmpty ? Collections.<T> emptyList() : null;
        }
        // Arrays.asList is a view over the array, so later writes to the array appear in the
        // returned list.
        return Collections.unmodifiableList(Arrays.asList(array));
    }

    /**
     * Returns an unmodifiable wrapper over new copy of the {@code from} map.
     * 
     * @param from can be {@code null}
     * @param nullsToEmpty if set to {@code true} and {@code from} is {@code null} then empty map is returned,
     *        otherwise {@code null} is returned.
     * @return unmodifiable wrapper over new copy of the {@code from} map, can be {@code null} or empty.
     */
    @Nullable
    public static <K, V> Map<K, V> getNewUnmodifiableCopy(@Nullable Map<K, V> from, boolean nullsToEmpty) {
        if (from == null) {
            // The empty map cannot be modified either, so every non-null result is read-only.
            return nullsToEmpty ? Collections.<K, V> emptyMap() : null;
        }
        // A copy is taken, so later changes to from do not appear. HashMap does not keep the
        // source's iteration order.
        return Collections.unmodifiableMap(new HashMap<K, V>(from));
    }
}
