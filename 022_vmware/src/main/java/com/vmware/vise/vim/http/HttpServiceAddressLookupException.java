/*
 * Declares a checked exception that callers must catch or declare, built either from an underlying
 * cause or from a message.
 */
package com.vmware.vise.vim.http;

public class HttpServiceAddressLookupException extends Exception {
   private static final long serialVersionUID = 1L;

   public HttpServiceAddressLookupException(Throwable cause) {
      super(cause);
   }

   public HttpServiceAddressLookupException(String msg) {
      super(msg);
   }
}
