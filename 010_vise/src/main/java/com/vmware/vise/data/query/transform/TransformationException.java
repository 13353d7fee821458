package com.vmware.vise.data.query.transform;

/**
 * A query or result could not be transformed.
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
