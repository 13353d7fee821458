// Stands in for the management server's client binding (outside code): an error of the client runtime.
package com.vmware.vim.vmomi.core.exception;

/**
 * An error of the client runtime.
 */
public class VmodlAlreadyLoadedException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public VmodlAlreadyLoadedException(String message) {
      super(message);
   }

   public VmodlAlreadyLoadedException(String message, Throwable cause) {
      super(message, cause);
   }
}
