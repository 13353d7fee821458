/*
 * Stand-in for the inventory-service query client library (com.vmware.vim.query.client, outside
 * code that is not published): the service rejects the query text (HTTP 400).
 */
package com.vmware.vim.query.client.exception;

public class ValidationException extends ClientException {
   private static final long serialVersionUID = 1L;

   public ValidationException(String message) {
      super(message);
   }
}
