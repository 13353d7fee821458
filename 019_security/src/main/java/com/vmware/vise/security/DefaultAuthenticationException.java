/*
 * Authentication failure with a message and an optional cause, used by the provider for localized
 * login errors and for wrapping unexpected ones.
 */
package com.vmware.vise.security;

import org.springframework.security.core.AuthenticationException;

public class DefaultAuthenticationException extends AuthenticationException {
   private static final long serialVersionUID = 1L;

   public DefaultAuthenticationException(String message, Throwable cause) {
      super(message, cause);
   }

}
