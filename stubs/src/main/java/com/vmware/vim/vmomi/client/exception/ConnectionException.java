// Stands in for the management server's client binding (outside code): a transport error of the client.
package com.vmware.vim.vmomi.client.exception;

/**
 * The client could not talk to the server.
 */
public class ConnectionException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ConnectionException(String message) {
      super(message);
   }

   public ConnectionException(String message, Throwable cause) {
      super(message, cause);
   }
}
