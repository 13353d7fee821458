/*
 * Checked exception raised when no URL can be found for a remoting service. It carries either a
 * message or a cause.
 */
package com.vmware.vise.vim.http;

public class HttpServiceAddressLookupException extends Exception {

   private static final long serialVersionUID = 1L;

   public HttpServiceAddressLookupException(Throwable cause) {
      super(cause);
   }

   public HttpServiceAddressLookupException(String message) {
      super(message);
   }
}
