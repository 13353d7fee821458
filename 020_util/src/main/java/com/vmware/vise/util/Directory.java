package com.vmware.vise.util;

/**
 * Elements stored by namespace.
 *
 * @param <T> the element type
 */
public interface Directory<T> {

   /**
    * Adds the element unless the namespace already has one.
    *
    * @return the element already stored under the namespace, or null
    */
   T addIfAbsent(String namespace, T elem);

   /**
    * Adds the element, replacing any element of the namespace.
    *
    * @return the replaced element, or null
    */
   T add(String namespace, T elem);

   /**
    * @return the removed element, or null
    */
   T remove(String namespace);

   /**
    * @return the element of the namespace, or null
    */
   T get(String namespace);
}
