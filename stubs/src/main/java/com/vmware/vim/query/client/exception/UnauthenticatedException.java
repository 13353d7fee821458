/*
 * Stand-in for the inventory-service query client library (com.vmware.vim.query.client, outside
 * code that is not published): the service does not accept the session (HTTP 401).
 */
package com.vmware.vim.query.client.exception;

public class UnauthenticatedException extends ClientException {
   private static final long serialVersionUID = 1L;

   public UnauthenticatedException(String message) {
      super(message);
   }
}
