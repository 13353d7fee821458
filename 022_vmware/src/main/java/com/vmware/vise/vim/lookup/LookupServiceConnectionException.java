/*
 * Unchecked exception for lookup service connection failures; its message constants are localized
 * strings read once when the class loads.
 */
package com.vmware.vise.vim.lookup;

import com.vmware.vise.vim.VimServicesUtil;

/**
 * Lookup Service connection exception.
 */
public class LookupServiceConnectionException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public static final String CONNECTION_ERROR =
         VimServicesUtil.getLocalizedString("ls.connectionError");

   public static final String SSL_ERROR =
         VimServicesUtil.getLocalizedString("ls.sslError");

   public static final String VMODL_MISMATCH_ERROR =
         VimServicesUtil.getLocalizedString("ls.vmodlMismatchError");

   /**
    * Keeps the underlying failure as the cause so its stack trace is reported with this message.
    */
   public LookupServiceConnectionException(String message, Throwable cause) {
      super(message, cause);
   }

   public LookupServiceConnectionException(String message) {
      super(message);
   }
}
