package com.vmware.vise.util;

/**
 * Combines two equal elements into one.
 *
 * @param <T> the type of the merged elements
 */
public interface Merger<T> {

   /**
    * @return the element that stands for both given elements
    */
   T merge(T first, T second);
}
