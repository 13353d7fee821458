package com.vmware.vise.security;

import javax.servlet.http.HttpSession;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.web.authentication.logout.LogoutHandler;

/**
 * Internal interface
 */
interface DefaultAuthenticationProviderInternal extends
         AuthenticationProvider, LogoutHandler {

   /**
    * Works with authenticated sessions.
    *
    * @param httpSession
    *           session that is authenticated. Cannot be <code>null</code>
    * @throws IllegalArgumentException
    *            if the session is null
    */
   public void logout(HttpSession httpSession);

}
