/*
 * Runtime fault reporting that a peer VC could not be reached.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.vim.commons.MixedUtil;

public class PeerVcConnectionError extends RuntimeFault
{
   private static final long serialVersionUID = 1L;

   private static final String CONNECTION_ERROR;

   static {
      // Loaded once when the class initializes; the localized text is a format string that
      // receives vcName, and the cause is chained.
      CONNECTION_ERROR = MixedUtil.getLocalizedString("error.vc.connectionError");
   }

   public PeerVcConnectionError(String vcName, Throwable cause)
   {
      setMessage(String.format(CONNECTION_ERROR, vcName));
      this.initCause(cause);
   }
}
