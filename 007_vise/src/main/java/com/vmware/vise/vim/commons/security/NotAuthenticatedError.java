package com.vmware.vise.vim.commons.security;

import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.security.SecurityUtil;

/**
 * NotAuthenticatedError indicates that the user is not authenticated 
 * and is required to perform the request
 * 
 */
public class NotAuthenticatedError extends RuntimeFault {

   private static final long serialVersionUID = 1L;
   
   /**
    * Resolved once when the class loads, so every instance carries the same message text.
    */
   private static final String NOT_AUTHENTICATED = 
         SecurityUtil.getLocalizedString("error.NotAuthenticated");
   
   public NotAuthenticatedError() {
      setMessage(NOT_AUTHENTICATED);
   }
   
   public NotAuthenticatedError(Throwable t) {
      setMessage(NOT_AUTHENTICATED);
      // initCause may be called only once per instance.
      initCause(t);
   }
   
}
