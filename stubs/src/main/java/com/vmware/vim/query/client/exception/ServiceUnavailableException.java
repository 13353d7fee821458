/*
 * Stand-in for the inventory-service query client library (com.vmware.vim.query.client, outside
 * code that is not published): the service cannot answer now (HTTP 503).
 */
package com.vmware.vim.query.client.exception;

public class ServiceUnavailableException extends ClientException {
   private static final long serialVersionUID = 1L;

   public ServiceUnavailableException(String message) {
      super(message);
   }
}
