/*
 * Turns requests that match the processing URL into WebSSO authentication attempts.
 * attemptAuthentication wraps the request and response in a WebssoAuthenticationToken, attaches
 * WebAuthenticationDetails holding both, and hands the token to the authentication manager. A
 * provider whose supports method accepts that token type can then handle it. On success, the
 * injected DefaultAuthenticationProvider runs its own step first, and then the standard superclass
 * handling runs.
 */
package com.vmware.vise.security.websso;

import com.vmware.vise.security.DefaultAuthenticationProvider;
import com.vmware.vise.security.WebAuthenticationDetails;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

/**
 * Processes WebSSO authentication requests.
 */
public class WebssoAuthenticationProcessingFilter extends AbstractAuthenticationProcessingFilter {
   private DefaultAuthenticationProvider _authenticationProvider;

   /**
    * Constructs a new <code>WebssoAuthenticationProcessingFilter</code> object
    * which checks authentication based on provided <code>defaultFilterProcessesUrl</code>
    *
    * @param defaultFilterProcessesUrl the url
    * @param authProvider the provider notified on successful authentication
    */
   protected WebssoAuthenticationProcessingFilter(
         String defaultFilterProcessesUrl,
         DefaultAuthenticationProvider authProvider) {
      super(defaultFilterProcessesUrl);
      this._authenticationProvider = authProvider;
   }

   @Override
   public Authentication attemptAuthentication(HttpServletRequest request,
         HttpServletResponse response)
         throws AuthenticationException, IOException, ServletException {

      // The token carries the raw request and response, so the provider that receives it can work
      // with the live exchange.
      WebssoAuthenticationToken authToken =
            new WebssoAuthenticationToken(request, response);

      WebAuthenticationDetails authDetails = new WebAuthenticationDetails(
            request);
      // The details constructor stores only the request, so the response has to be set separately
      // for later readers of the details.
      authDetails.setResponse(response);
      authToken.setDetails(authDetails);

      return this.getAuthenticationManager().authenticate(authToken);
   }

   /**
    * Override in order to call the auth provider for the authentication process
    */
   @Override
   protected void successfulAuthentication(HttpServletRequest request,
         HttpServletResponse response, FilterChain chain, Authentication authResult)
         throws IOException, ServletException {
      // The provider hook runs before the superclass records the result in the security context
      // and calls the success handler, so the response has not yet been handled when it runs.
      this._authenticationProvider.successfulAuthentication(request, response,
            authResult);
      super.successfulAuthentication(request, response, chain, authResult);
   }
}
