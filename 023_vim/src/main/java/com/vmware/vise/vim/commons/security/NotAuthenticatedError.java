package com.vmware.vise.vim.commons.security;

import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.security.SecurityUtil;

/**
 * Fault thrown when the user is not authenticated.
 */
public class NotAuthenticatedError extends RuntimeFault {

   private static final long serialVersionUID = 1L;

   private static final String NOT_AUTHENTICATED =
      SecurityUtil.getLocalizedString("error.NotAuthenticated");

   public NotAuthenticatedError() {
      setMessage(NOT_AUTHENTICATED);
   }

   public NotAuthenticatedError(Throwable cause) {
      setMessage(NOT_AUTHENTICATED);
      initCause(cause);
   }
}
