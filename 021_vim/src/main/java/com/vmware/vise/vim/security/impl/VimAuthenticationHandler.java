package com.vmware.vise.vim.security.impl;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vise.security.AuthenticationHandler;
import com.vmware.vise.security.WebAuthenticationDetails;
import com.vmware.vise.security.websso.WebssoAuthenticationToken;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.AuthSessionUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityChecker;
import com.vmware.vise.vim.commons.vcservice.VcSource;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupImpl;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;

/**
 * Logs the user in to the sign-in service and to the VC. A password login acquires a SAML token
 * for the user and password; a WebSSO login takes the token the sign-in server posted (parameter
 * SAMLResponse, the Base64 of the assertion). The token logs in to the linked VC group of the VC
 * that the request names (j_serviceUrl, j_thumbprint), else of the first of the VC source.
 * Once the session is the logged-in one, the user name, the token and its key and the VC group
 * are kept in it; logout ends the VC sessions and drops them.
 */
public class VimAuthenticationHandler implements AuthenticationHandler {

   private static final Log _logger = LogFactory.getLog(VimAuthenticationHandler.class);

   /** The request parameter of a WebSSO login. */
   public static final String SAML_TOKEN_PARAM = "SAMLResponse";

   /** How long the token of a login lasts (seconds). */
   private static final long TOKEN_LIFETIME = 8 * 3600;

   private static final String LOGIN_ATTR = VimAuthenticationHandler.class.getName() + ".login";

   private final SsoService _ssoService;
   private final VcSource _vcSource;
   private final VcServiceCompatibilityChecker _compatibilityChecker;

   /** The checker refuses an incompatible startup VC and leaves incompatible peers out. */
   public VimAuthenticationHandler(SsoService ssoService, VcSource vcSource,
         VcServiceCompatibilityChecker compatibilityChecker) {
      _ssoService = ssoService;
      _vcSource = vcSource;
      _compatibilityChecker = compatibilityChecker;
   }

   /** The result of a login, kept in the request until the session is the logged-in one. */
   private static final class Login {
      private final SamlToken _token;
      private final LinkedVcGroup _group;

      Login(SamlToken token, LinkedVcGroup group) {
         _token = token;
         _group = group;
      }
   }

   @Override
   public void authenticate(Authentication authentication) throws Exception {
      WebAuthenticationDetails details = (WebAuthenticationDetails) authentication.getDetails();
      HttpServletRequest request = details.getRequest();
      SamlToken token;
      try {
         if (authentication instanceof WebssoAuthenticationToken) {
            String encoded = request.getParameter(SAML_TOKEN_PARAM);
            if (StringUtil.isNullOrEmpty(encoded)) {
               throw new BadCredentialsException("No SAML token in the request.");
            }
            token = _ssoService.buildToken(
                  new String(Base64.decodeBase64(encoded), StandardCharsets.UTF_8));
         } else {
            Object password = authentication.getCredentials();
            token = _ssoService.acquireToken((String) authentication.getPrincipal(),
                  password instanceof char[] ? new String((char[]) password) : (String) password,
                  SsoUtil.buildTokenSpec(TOKEN_LIFETIME, new TokenSpec.DelegationSpec(true), true));
         }
      } catch (SsoServiceException e) {
         _logger.info("The sign-in service refused the login: " + e.getMessage());
         throw new BadCredentialsException("Invalid user name, password or token.", e);
      }

      String serviceUrl = details.getParameter(WebAuthenticationDetails.SPRING_SECURITY_FORM_SERVICE_URL_KEY);
      LoginSpec spec;
      if (StringUtil.isNullOrEmpty(serviceUrl)) {
         List<ServerInfoEx> vcs = _vcSource.getVcs();
         if (vcs.isEmpty()) {
            throw new IllegalStateException("No VC to log in to: the request and the VC source name none.");
         }
         spec = VcServiceUtil.createVcLoginSpec(vcs.get(0));
      } else {
         spec = new LoginSpec();
         spec.serviceUrl = serviceUrl;
      }
      String thumbprint = details.getParameter(WebAuthenticationDetails.SPRING_SECURITY_FORM_THUMBPRINT_KEY);
      if (!StringUtil.isNullOrEmpty(thumbprint)) {
         spec.thumbprint = thumbprint;
         spec.ignoreSslThumbprint = false;
      }
      spec.token = token;
      spec.privateKey = _ssoService.getHokPrivateKey();
      Locale locale = ResourceUtil.getLocale(request);
      spec.locale = locale == null ? null : locale.toString();
      LinkedVcGroupImpl group = new LinkedVcGroupImpl(spec, _compatibilityChecker, null);
      group.login();
      request.setAttribute(LOGIN_ATTR, new Login(token, group));
      // the session's data, its login monitor and its logout are those of its client id, which
      // the new session of the login keeps
      if (SessionUtil.getClientId(request.getSession()) == null) {
         SessionUtil.associateSessionWithClientId(request.getSession(), UUID.randomUUID().toString());
      }
   }

   @Override
   public void successfulAuthentication(HttpServletRequest request, HttpServletResponse response,
         Authentication authResult) {
      Login login = (Login) request.getAttribute(LOGIN_ATTR);
      if (login == null) {
         return;
      }
      request.removeAttribute(LOGIN_ATTR);
      HttpSession session = request.getSession();
      AuthSessionUtil.setSsoToken(login._token, session);
      AuthSessionUtil.setSsoTokenPrivateKey(_ssoService.getHokPrivateKey(), session);
      VimSessionUtil.getLinkedVcGroupRegistry(session).getUtils().addStartupLinkedVcGroup(login._group);
      SessionUtil.setData("USER_NAME", SsoUtil.getUser(login._token), session);
   }

   @Override
   public void logout(HttpSession session) {
      LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistry(session);
      for (LinkedVcGroup group : registry.getLinkedVcGroups()) {
         registry.removeLinkedVcGroup(group);
         group.logout();
      }
      AuthSessionUtil.setSsoToken((SamlToken) null, session);
      AuthSessionUtil.setSsoTokenPrivateKey(null, session);
      SessionUtil.removeData("USER_NAME", session);
   }
}
