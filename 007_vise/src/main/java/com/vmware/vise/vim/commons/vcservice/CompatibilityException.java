package com.vmware.vise.vim.commons.vcservice;

/**
 * The exception used to indicate a compatibility problem between the client
 * and the linked vCenter service(s).
 *
 */
public class CompatibilityException extends RuntimeException {
   /**
    * Unchecked, so callers need not declare it. The serial version stays fixed so serialized
    * instances remain readable while the fields are unchanged.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Creates a new instance of the exception.
    *
    * @param message the exception message
    */
   public CompatibilityException(String message) {
      super(message);
   }

   /**
    * Creates a new instance of the exception.
    *
    * @param message the exception message
    * @param cause the reason for the exception
    */
   public CompatibilityException(String message, Throwable cause) {
      super(message, cause);
   }
}
