/*
 * Stand-in for the inventory-service query client library (com.vmware.vim.query.client, outside
 * code that is not published): the service does not offer the call (HTTP 501).
 */
package com.vmware.vim.query.client.exception;

public class NotImplementedException extends ClientException {
   private static final long serialVersionUID = 1L;

   public NotImplementedException(String message) {
      super(message);
   }
}
