/*
 * Builds a SessionBasedVapiConnectionAuthenticator for a given endpoint URI. The session manager
 * type and operation names are fixed at construction, while the session provider is chosen by the
 * web-user flag: a WebUserVapiSessionProvider backed by the SSO service, or a
 * SolutionUserVapiSessionProvider. Each call creates a new provider, so authenticators for
 * different endpoints share no session state.
 */
package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.Service;
import com.vmware.vise.vim.security.sso.SsoService;

import java.net.URI;

import org.apache.commons.lang.Validate;

public class SessionVapiConnectionAuthenticatorFactory implements
      VapiConnectionAuthenticationStrategyFactory {

   private final SsoService _ssoService;
   private final boolean _isWebUser;
   private final Class<? extends Service> _sessionManagerType;
   private final String _sessionManagerLoginOperation;
   private final String _sessionManagerLogoutOperation;

   public SessionVapiConnectionAuthenticatorFactory(SsoService ssoService,
         boolean isWebUser,
         Class<? extends Service> sessionManagerType,
         String sessionManagerLoginMethod, String sessionManagerLogoutMethod) {
      // sso service is required for web users when building the security
      // context to access the vapi endpoint
      Validate.isTrue(!isWebUser || ssoService != null);
      Validate.notNull(sessionManagerType);
      Validate.notNull(sessionManagerLoginMethod);
      Validate.notNull(sessionManagerLogoutMethod);

      this._ssoService = ssoService;
      this._isWebUser = isWebUser;
      this._sessionManagerType = sessionManagerType;
      this._sessionManagerLoginOperation = sessionManagerLoginMethod;
      this._sessionManagerLogoutOperation = sessionManagerLogoutMethod;
   }

   @Override
   public VapiConnectionAuthenticationStrategy createAuthenticationStrategy(
         URI endPointUrl) {
      // A new provider on every call, so each endpoint's authenticator stores its sessions
      // separately.
      VapiSessionProvider sessionProvider = _isWebUser ?
            new WebUserVapiSessionProvider(_ssoService) :
            new SolutionUserVapiSessionProvider();

      return new SessionBasedVapiConnectionAuthenticator(
            _sessionManagerType,
            _sessionManagerLoginOperation, _sessionManagerLogoutOperation,
            sessionProvider, endPointUrl);
   }
}
