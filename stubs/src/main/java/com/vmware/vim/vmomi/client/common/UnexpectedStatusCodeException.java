// Stands in for the management server's client binding (outside code): an HTTP status the client did not expect.
package com.vmware.vim.vmomi.client.common;

/**
 * The server answered with an HTTP status the client did not expect.
 */
public class UnexpectedStatusCodeException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private final int _statusCode;

   public UnexpectedStatusCodeException(int statusCode, String message) {
      super(message);
      _statusCode = statusCode;
   }

   public int getStatusCode() {
      return _statusCode;
   }
}
