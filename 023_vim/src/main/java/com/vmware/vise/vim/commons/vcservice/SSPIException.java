/*
 * Checked exception for SSPI failures that wraps the given text in the same localized
 * connection-error format the VC connection faults use.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vise.vim.commons.MixedUtil;

public class SSPIException extends Exception
{
   private static final long serialVersionUID = 1L;

   private static final String SSPI_ERROR;

   static {
      SSPI_ERROR = MixedUtil.getLocalizedString("error.vc.connectionError");
   }

   public SSPIException(String msg)
   {
      super(String.format(SSPI_ERROR, msg));
   }

   public SSPIException(String msg, Throwable cause)
   {
      super(String.format(SSPI_ERROR, msg), cause);
   }
}
