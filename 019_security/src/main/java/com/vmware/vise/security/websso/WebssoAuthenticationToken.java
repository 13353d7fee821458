package com.vmware.vise.security.websso;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * The authentication request of a WebSSO login: the token the sign-in server posted is in the
 * request, which the authentication handlers read; it carries no user name or password.
 */
public class WebssoAuthenticationToken extends AbstractAuthenticationToken {
   private static final long serialVersionUID = 1L;

   private final transient HttpServletRequest _request;
   private final transient HttpServletResponse _response;

   public WebssoAuthenticationToken(HttpServletRequest request, HttpServletResponse response) {
      super(null);
      _request = request;
      _response = response;
   }

   public HttpServletRequest getRequest() {
      return _request;
   }

   public HttpServletResponse getResponse() {
      return _response;
   }

   @Override
   public Object getCredentials() {
      return null;
   }

   @Override
   public Object getPrincipal() {
      return null;
   }
}
