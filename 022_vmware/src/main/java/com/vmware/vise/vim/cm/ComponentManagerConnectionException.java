/*
 * Unchecked exception for Component Manager connection problems. Its three constants are localized
 * message strings, resolved once when the class loads, for callers to use as the message.
 */
package com.vmware.vise.vim.cm;

import com.vmware.vise.vim.VimServicesUtil;

public class ComponentManagerConnectionException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public static final String CONNECTION_ERROR = VimServicesUtil
         .getLocalizedString("cm.connectionError");

   public static final String SSL_ERROR = VimServicesUtil
         .getLocalizedString("cm.sslError");

   public static final String VMODL_MISMATCH_ERROR = VimServicesUtil
         .getLocalizedString("cm.vmodlMismatchError");

   public ComponentManagerConnectionException(String message, Throwable cause) {
      super(message, cause);
   }

   public ComponentManagerConnectionException(String message) {
      super(message);
   }

}
