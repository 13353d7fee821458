package com.vmware.vise.util.session;

/**
 * Thrown when session data is accessed through an HTTP session that has
 * already been invalidated.
 */
public class SessionInvalidatedException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public SessionInvalidatedException(String message, Throwable cause) {
      super(message, cause);
   }
}
