/*
 * Unchecked exception used by the authd client code; it keeps its message in a public reason field
 * and prints as "AuthdException: " followed by that reason, without the cause.
 */
package com.vmware.vise.vim.commons.mks.util;

/**
 * Custom exception to be used in different places.
 */
public class AuthdException extends RuntimeException {

   public String reason;

   public AuthdException(String reason) {
      this(reason, null);
   }

   public AuthdException(String reason, Throwable e) {
      super(reason, e);
      this.reason = reason;
   }

   @Override
   public String toString() {
      return String.format("%s: %s",
              AuthdException.class.getSimpleName(),
              this.reason);
   }
}
