package com.vmware.vise.util;

/**
 * Decides which strings to keep.
 */
public interface StringFilter {

   /**
    * @return true if the string is kept
    */
   boolean accept(String value);
}
