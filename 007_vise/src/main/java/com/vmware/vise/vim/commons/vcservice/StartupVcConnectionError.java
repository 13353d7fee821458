package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.vim.commons.I18nUtil;

/**
 * Exception used to indicate that the client cannot connect to the
 * configured vCenter server at startup.
 *
 */
public class StartupVcConnectionError extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   /**
    * Looked up once when the class initializes and reused by every instance.
    */
   private static final String CONNECTION_ERROR =
         I18nUtil.getLocalizedString("error.vc.connectionError");

   public StartupVcConnectionError(String url, Throwable cause) {
      super();
      // The url fills the placeholder in the localized format string.
      setMessage(String.format(CONNECTION_ERROR, url));
      initCause(cause);
   }
}
