package com.vmware.vise.util.transform;

/**
 * Data could not be transformed.
 */
public class TransformationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public TransformationException(String message) {
      super(message);
   }

   public TransformationException(Throwable cause) {
      super(cause);
   }
}
