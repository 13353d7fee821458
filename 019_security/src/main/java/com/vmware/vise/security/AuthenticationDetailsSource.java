package com.vmware.vise.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the {@link WebAuthenticationDetails} of a login request, which keep the request for the
 * authentication provider.
 */
public class AuthenticationDetailsSource implements
      org.springframework.security.authentication.AuthenticationDetailsSource<HttpServletRequest, WebAuthenticationDetails> {

   @Override
   public WebAuthenticationDetails buildDetails(HttpServletRequest request) {
      return new WebAuthenticationDetails(request);
   }
}
