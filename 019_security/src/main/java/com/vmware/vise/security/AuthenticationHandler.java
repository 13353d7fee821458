/*
 * Contract for the handlers that the provider fetches from its service registry and calls in turn
 * to check credentials, to do post-login work and to log out.
 */
package com.vmware.vise.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.Authentication;

public interface AuthenticationHandler {
   public void authenticate(final Authentication authentication) throws Exception;
   public void successfulAuthentication(final HttpServletRequest request, final HttpServletResponse response, final Authentication authResult);
   public void logout(HttpSession httpSession);
}
