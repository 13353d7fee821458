// Stands in for the management server's client binding (outside code): an error of the client runtime.
package com.vmware.vim.vmomi.core.exception;

/**
 * An error of the client runtime.
 */
public class CertificateValidationException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private String _thumbprint;

   public CertificateValidationException(String message, String thumbprint, Throwable cause) {
      super(message, cause);
      _thumbprint = thumbprint;
   }

   /** The thumbprint of the certificate that was not trusted. */
   public String getThumbprint() {
      return _thumbprint;
   }

   public CertificateValidationException(String message) {
      super(message);
   }

   public CertificateValidationException(String message, Throwable cause) {
      super(message, cause);
   }
}
