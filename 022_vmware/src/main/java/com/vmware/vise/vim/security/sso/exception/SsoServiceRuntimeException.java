/*
 * Unchecked exception for SSO service failures; its three constructors take a message, a cause, or
 * both and pass them to RuntimeException.
 */
package com.vmware.vise.vim.security.sso.exception;

/**
 * Runtime exception for Sso Service Failures
 *
 */
public class SsoServiceRuntimeException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public SsoServiceRuntimeException(String msg) {
      super(msg);
   }

   public SsoServiceRuntimeException(Throwable cause) {
      super(cause);
   }

   public SsoServiceRuntimeException(String msg, Throwable cause) {
      super(msg, cause);
   }

}
