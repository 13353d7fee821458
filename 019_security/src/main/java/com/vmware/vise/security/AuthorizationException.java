/*
 * Authentication failure carrying an explanation and cause; as an AuthenticationException it is
 * handled like any other authentication failure.
 */
package com.vmware.vise.security;

import org.springframework.security.core.AuthenticationException;

public class AuthorizationException extends AuthenticationException {

   private static final long serialVersionUID = 1L;

   public AuthorizationException(String explanation, Throwable throwable) {
      super(explanation, throwable);
   }

}
