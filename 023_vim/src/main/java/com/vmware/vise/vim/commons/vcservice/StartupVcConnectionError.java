/*
 * Runtime fault for a failed connection to the startup VC; its message puts the VC name into the
 * localized connection-error text, and the cause is chained.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.vim.commons.MixedUtil;

public class StartupVcConnectionError extends RuntimeFault
{
   private static final long serialVersionUID = 1L;

   private static final String CONNECTION_ERROR;

   static {
      CONNECTION_ERROR = MixedUtil.getLocalizedString("error.vc.connectionError");
   }

   public StartupVcConnectionError(String vcName, Throwable cause)
   {
      setMessage(String.format(CONNECTION_ERROR, vcName));
      this.initCause(cause);
   }
}
