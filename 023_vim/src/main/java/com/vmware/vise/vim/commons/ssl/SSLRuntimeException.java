package com.vmware.vise.vim.commons.ssl;

/**
 * Represents failures that could occur when dealing with SSL-related classes,
 * such as SSLContext, SSLSocket, HttpClient and etc
 *
 */
public class SSLRuntimeException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public SSLRuntimeException(String errorMessage) {
      super(errorMessage);
   }

   public SSLRuntimeException(Throwable error) {
      super(error);
   }

   public SSLRuntimeException(String errorMessage, Throwable error) {
      super(errorMessage, error);
   }
}
