package com.vmware.vise.vim.data.adapters.search;

import com.vmware.vim.binding.vmodl.RuntimeFault;

/**
 * A query service did not accept the user's login; the message names the service.
 */
public class QueryServiceAuthenticationError extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   public QueryServiceAuthenticationError(String message, Throwable cause) {
      super(message);
      initCause(cause);
   }
}
