package com.vmware.vise.util;

/**
 * A condition evaluated on a single value.
 *
 * @param <T> the type of the evaluated values
 */
public interface Predicate<T> {

   /**
    * @return true if the value satisfies this predicate
    */
   boolean evaluate(T value);
}
