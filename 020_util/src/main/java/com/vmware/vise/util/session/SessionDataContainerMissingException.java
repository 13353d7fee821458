package com.vmware.vise.util.session;

/**
 * Thrown when data is stored for a client whose data container no longer
 * exists, because the client has logged out.
 */
public class SessionDataContainerMissingException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public SessionDataContainerMissingException(String message) {
      super(message);
   }
}
