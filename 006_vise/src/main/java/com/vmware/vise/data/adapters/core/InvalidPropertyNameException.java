/*
 * An unchecked exception for a bad property name; since it extends IllegalArgumentException, any
 * handler catching that type also catches it.
 */
package com.vmware.vise.data.adapters.core;

/**
 * Thrown for an invalid property name.
 */
public class InvalidPropertyNameException extends IllegalArgumentException {

   private static final long serialVersionUID = 1L;

   public InvalidPropertyNameException(String message, Throwable cause) {
      super(message, cause);
   }

   public InvalidPropertyNameException(String message) {
      super(message);
   }

   public InvalidPropertyNameException(Throwable cause) {
      super(cause);
   }
}
