// Stands in for the management server's client binding (outside code): a transport error of the client.
package com.vmware.vim.vmomi.client.exception;

/**
 * The client could not talk to the server.
 */
public class SslException extends ConnectionException {
   private static final long serialVersionUID = 1L;

   public SslException(String message) {
      super(message);
   }

   public SslException(String message, Throwable cause) {
      super(message, cause);
   }
}
