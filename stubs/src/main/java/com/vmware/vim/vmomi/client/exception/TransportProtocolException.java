// Stands in for the management server's client binding (outside code): a transport error of the client.
package com.vmware.vim.vmomi.client.exception;

/**
 * The client could not talk to the server.
 */
public class TransportProtocolException extends ConnectionException {
   private static final long serialVersionUID = 1L;

   public TransportProtocolException(String message) {
      super(message);
   }

   public TransportProtocolException(String message, Throwable cause) {
      super(message, cause);
   }
}
