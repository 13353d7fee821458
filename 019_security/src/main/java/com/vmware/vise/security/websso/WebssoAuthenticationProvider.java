/*
 * WebSSO authentication provider that takes all its setup from DefaultAuthenticationProvider. It
 * changes only which token types it accepts.
 */
package com.vmware.vise.security.websso;

import com.vmware.vise.security.DefaultAuthenticationProvider;
import com.vmware.vise.util.service.ServiceRegistry;

import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * The Provider for WebSSO authentication
 */
public class WebssoAuthenticationProvider extends DefaultAuthenticationProvider {
   public WebssoAuthenticationProvider(UserDetailsService userDetailsService,
         ServiceRegistry serviceRegistry) {
      super(userDetailsService, serviceRegistry);
   }

   @Override
   public boolean supports(Class<?> authentication ) {
      // Accepts WebssoAuthenticationToken and its subclasses, so the manager passes only those
      // tokens to this provider.
      return WebssoAuthenticationToken.class.isAssignableFrom(authentication);
   }
}
