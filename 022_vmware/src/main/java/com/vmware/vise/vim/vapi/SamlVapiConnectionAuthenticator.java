/*
 * Supplies vAPI SAML security contexts per client. createSecurityContext looks up the client's SSO
 * token, pairs it with the private key from the SSO service, and records the clientId that first
 * used that token. That token-to-clientId map lets getClientId map a security context back to its
 * client. Entries are removed when a user session ends or on clearState, and all of them at once
 * on clearAllState.
 */
package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.cis.authn.SamlTokenSecurityContext;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.security.sso.SsoService;

import java.security.PrivateKey;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link VapiConnectionAuthenticationStrategy} which creates a security
 * context for each request by extracting the HOK SAML token from the 
 * provided clientId and present it to vAPI.
 */
@SuppressWarnings("restriction")
public class SamlVapiConnectionAuthenticator
      implements VapiConnectionAuthenticationStrategy {
   private static final Log _logger =
         LogFactory.getLog(SamlVapiConnectionAuthenticator.class);
   
   /**
    * Supplies the private key paired with every token.
    */
   private final SsoService _ssoService;

   /**
    * Cached map of clientId by session SAML token.
    */
   private final ConcurrentMap<SamlToken, String> _clientIdByToken;
   
   public SamlVapiConnectionAuthenticator(SsoService ssoService) {
      _ssoService = ssoService;
      _clientIdByToken = new ConcurrentHashMap<SamlToken, String>();
   }
   
   @Override
   public void onUserSessionStarted(HttpSessionEvent se) {
      // nothing to do
   }

   @Override
   public void onUserSessionEnded(HttpSessionEvent se, StubFactory stubFactory) {
      // With no event or session there is no clientId to clean up.
      if (se == null || se.getSession() == null) {
         return;
      }

      String clientId = SessionUtil.getClientId(se.getSession());
      removeMapEntryByClientId(clientId);
   }

   @Override
   public ExecutionContext.SecurityContext createSecurityContext(String clientId,
         StubFactory stubFactory) {
      Validate.notNull(clientId);

      // A missing token makes the call fail instead of producing a context without credentials.
      SamlToken samlToken = AuthSessionUtil.getSsoToken(clientId);
      if (samlToken == null) {
         throw new RuntimeException("Could not create SAML token.");
      }
      
      PrivateKey hokKey = _ssoService.getHokPrivateKey();
      
      // The first clientId recorded for a token is kept; a later client presenting the same token
      // does not replace it.
      if (!_clientIdByToken.containsKey(samlToken)) {
         _clientIdByToken.put(samlToken, clientId);
      }

      return SecurityContextFactory.createSamlSecurityContext(samlToken, hokKey);
   }

   @Override
   public void clearState(String clientId) {
      // Only null is rejected by isSupportedClientId, so a null clientId is ignored here.
      if (!isSupportedClientId(clientId)) {
         // We did not expect such a clientId, assuming
         // its security context has not been
         // registered/cached.
         return;
      }

      removeMapEntryByClientId(clientId);
   }

   @Override
   public void clearAllState() {
      // After this, getClientId returns null for every context until createSecurityContext records
      // tokens again.
      _clientIdByToken.clear();
   }

   @Override
   public String getClientId(ExecutionContext.SecurityContext securityContext) {
      Validate.notNull(securityContext,
            "Attempting to retrieve clientId of no context");
      SamlToken samlToken = getSamlToken(securityContext);
      // Null when the token was never recorded or has already been removed.
      return _clientIdByToken.get(samlToken);
   }

   @Override
   public boolean isSupportedClientId(String clientId) {
      return clientId != null;
   }

   /**
    * Matching tokens are collected first and removed afterward. Example: tokens T1 and T2 both
    * mapped to client c cause a warning, and then both entries are removed.
    */
   private void removeMapEntryByClientId(String clientId) {
      Set<SamlToken> sessionAssociatedTokens = new HashSet<SamlToken>();
      for (Map.Entry<SamlToken, String> entry: _clientIdByToken.entrySet()) {
         if (entry.getValue().equals(clientId)) {
            sessionAssociatedTokens.add(entry.getKey());
         }
      }
      if (sessionAssociatedTokens.size() > 1) {
         _logger.warn("Multiple SAML tokens stored at session end for clientId " +
               SessionUtil.getHashedClientId(clientId));
      }
      for (SamlToken samlToken: sessionAssociatedTokens) {
         _clientIdByToken.remove(samlToken);
      }
   }
   
   private static SamlToken getSamlToken(ExecutionContext.SecurityContext securityContext) {
      // Any other context type makes Validate.isTrue throw IllegalArgumentException; the token
      // itself is read from the samlToken property.
      Validate.isTrue(
            securityContext instanceof SamlTokenSecurityContext,
            "SamlVapiConnectionAuthenticator expects a SAML security context"
            );
      return (SamlToken) securityContext.getProperty("samlToken");
   }
}
