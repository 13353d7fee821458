/*
 * Remember-me authentication filter that, on each successful remember-me login, first hands the
 * request, response and result to the injected provider, then runs the inherited success handling.
 */
package com.vmware.vise.security.spring;

import com.vmware.vise.security.DefaultAuthenticationProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.RememberMeServices;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationFilter;

public class RememberMeFilter extends RememberMeAuthenticationFilter {

   /**
    * Supplied through the constructor and called on every successful remember-me login; it is not
    * checked for null here.
    */
   private DefaultAuthenticationProvider _authenticationProvider;

   public RememberMeFilter(AuthenticationManager authenticationManager,
      RememberMeServices rememberMeServices, DefaultAuthenticationProvider authenticationProvider) {
      super(authenticationManager, rememberMeServices);
      _authenticationProvider = authenticationProvider;

   }

   @Override
   protected void onSuccessfulAuthentication(HttpServletRequest request,
         HttpServletResponse response, Authentication authResult) {

      // Runs before the superclass hook, so the provider sees the result before any inherited
      // success handling.
      _authenticationProvider.successfulAuthentication(request, response, authResult);

      super.onSuccessfulAuthentication(request, response, authResult);
   }

}
