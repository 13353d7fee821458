package com.vmware.vise.util;

/**
 * The exception signalling conversion error in {@code ConversionUtil} class.
 *
 */
public class ConversionException extends RuntimeException {
   /**
    * Being a RuntimeException, it needs no throws clause at call sites.
    */
   private static final long serialVersionUID = 1L;

   public ConversionException(String message) {
      super(message);
   }

   public ConversionException(String message, Throwable cause) {
      super(message, cause);
   }

}
