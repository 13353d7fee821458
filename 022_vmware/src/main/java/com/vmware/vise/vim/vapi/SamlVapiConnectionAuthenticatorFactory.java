/*
 * Creates a new SamlVapiConnectionAuthenticator with the shared SsoService for each request. The
 * endpoint URI is ignored, so every endpoint gets an authenticator with its own token-to-clientId
 * map.
 */
package com.vmware.vise.vim.vapi;

import com.vmware.vise.vim.security.sso.SsoService;

import java.net.URI;

/**
 * Factory for creating a {@link SamlVapiConnectionAuthenticator}
 * given a {@link SsoService}.
 */
public class SamlVapiConnectionAuthenticatorFactory
      implements VapiConnectionAuthenticationStrategyFactory {
   private final SsoService _ssoService;
   
   public SamlVapiConnectionAuthenticatorFactory(SsoService ssoService) {
      _ssoService = ssoService;
   }

   @Override
   public VapiConnectionAuthenticationStrategy
         createAuthenticationStrategy(URI endpoint) {
      return new SamlVapiConnectionAuthenticator(_ssoService);
   }
}
