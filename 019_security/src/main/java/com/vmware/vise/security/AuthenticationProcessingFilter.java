/*
 * Spring's username/password login filter with two changes: each login request gets its details
 * from AuthenticationDetailsSource, and on success the injected provider does its post-login work
 * before the parent filter's own success handling runs.
 */
package com.vmware.vise.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

public class AuthenticationProcessingFilter extends UsernamePasswordAuthenticationFilter {

   private DefaultAuthenticationProvider _authenticationProvider;

   public AuthenticationProcessingFilter(DefaultAuthenticationProvider authenticationProvider) {
      _authenticationProvider = authenticationProvider;
   }

   /**
    * The details source is installed on every call, just before the parent builds the details. The
    * provider later casts these details to WebAuthenticationDetails to read the request and its
    * parameters.
    */
   protected void setDetails(HttpServletRequest request, UsernamePasswordAuthenticationToken authRequest) {
      setAuthenticationDetailsSource(new AuthenticationDetailsSource());
      super.setDetails(request, authRequest);
   }

   @Override
   protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, FilterChain chain, Authentication authResult) throws IOException, ServletException {
      // The provider runs first. It marks the session logged in, calls the handlers and
      // initialises the session; only then does the parent store the result and invoke its success
      // handler.
      _authenticationProvider.successfulAuthentication(request, response, authResult);
      super.successfulAuthentication(request, response, chain, authResult);
   }

}
