package com.vmware.vise.vim.security.sso.exception;

/**
 * Thrown when a request to the SSO service fails.
 */
public class SsoServiceException extends Exception {

   private static final long serialVersionUID = 1L;

   public SsoServiceException(String msg) {
      super(msg);
   }

   public SsoServiceException(Throwable cause) {
      super(cause);
   }

   public SsoServiceException(String msg, Throwable cause) {
      super(msg, cause);
   }
}
