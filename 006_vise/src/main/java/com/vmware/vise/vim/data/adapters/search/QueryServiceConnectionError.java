package com.vmware.vise.vim.data.adapters.search;

import com.vmware.vim.binding.vmodl.RuntimeFault;

/**
 * A query service could not be reached; the message names the service.
 */
public class QueryServiceConnectionError extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   public QueryServiceConnectionError(String message, Throwable cause) {
      super(message);
      initCause(cause);
   }
}
