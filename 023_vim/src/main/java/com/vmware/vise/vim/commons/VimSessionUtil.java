package com.vmware.vise.vim.commons;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.extensions.impl.LinkedVcGroupRegistryImpl;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.util.session.SessionUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class VimSessionUtil {

   /**
    * Constants for user session
    */
   public static final String SSO_TOKEN = "SSO_TOKEN";
   private static Boolean _isHostClient = null;

   /**
    * Gets the SSO SAML bearer token.
    */
   public static SamlToken getSsoToken() {
      // The cast selects the HttpSession overload rather than the String one, which would be
      // ambiguous for a bare null.
      return VimSessionUtil.getSsoToken((HttpSession) null);
   }

   /**
    * Gets the SSO SAML bearer token.
    *
    * @param session
    */
   public static SamlToken getSsoToken(HttpSession session) {
      // Throws ClassCastException if something other than a SamlToken is stored under SSO_TOKEN.
      return (SamlToken) VimSessionUtil.getData(SSO_TOKEN, session);
   }

   /**
    * Gets the SSO SAML bearer token based on the Http session Id.
    *
    * @param sessionId httpSessionId
    */
   public static SamlToken getSsoToken(String sessionId) {
      return (SamlToken) VimSessionUtil.getData(SSO_TOKEN, sessionId);
   }

   public static boolean isHostClient() {
      // An unset value reads as false.
      return (_isHostClient != null) ? _isHostClient : false;
   }

   /**
    * Session key of the session's registry of linked VC groups.
    */
   public static final String LINKED_VC_GROUP_REGISTRY = "LINKED_VC_GROUP_REGISTRY";

   /**
    * The registry of linked VC groups of the current session; it is created with the session's
    * first call.
    */
   public static LinkedVcGroupRegistry getLinkedVcGroupRegistry() {
      return getLinkedVcGroupRegistry((HttpSession) null);
   }

   /**
    * The registry of linked VC groups of the session (the current one when null); it is created
    * with the session's first call.
    */
   public static LinkedVcGroupRegistry getLinkedVcGroupRegistry(HttpSession session) {
      LinkedVcGroupRegistry registry =
            (LinkedVcGroupRegistry) getData(LINKED_VC_GROUP_REGISTRY, session);
      if (registry != null) {
         return registry;
      }
      HttpSession httpSession = session != null ? session : SessionUtil.getHttpSession();
      LinkedVcGroupRegistryImpl created = new LinkedVcGroupRegistryImpl();
      registry = (LinkedVcGroupRegistry) SessionUtil.setDataIfAbsent(
            LINKED_VC_GROUP_REGISTRY, created, httpSession);
      if (registry == null) {
         registry = created;
         if (httpSession != null) {
            created.setHttpSession(httpSession);
         }
      }
      return registry;
   }

   /**
    * The registry of linked VC groups of the session of the client id, null when it has none.
    */
   public static LinkedVcGroupRegistry getLinkedVcGroupRegistryByClientId(String clientId) {
      return (LinkedVcGroupRegistry) getData(LINKED_VC_GROUP_REGISTRY, clientId);
   }

   /**
    * The VC service of the guid in the current session, null when no linked group has it.
    */
   public static VcService getService(String serviceGuid) {
      return getService(serviceGuid, (HttpSession) null);
   }

   /**
    * The VC service of the guid in the session, null when no linked group has it.
    */
   public static VcService getService(String serviceGuid, HttpSession session) {
      LinkedVcGroup group =
            getLinkedVcGroupRegistry(session).getLinkedGroupByServiceUuid(serviceGuid);
      return group == null ? null : group.getVcService(serviceGuid);
   }

   public static Object getData(String key, HttpSession session) {
      return SessionUtil.getData(key, session);
   }

   public static Object getData(String key, String clientId) {
      return SessionUtil.getData(key, clientId);
   }

   public static void setData(String key, Object value, HttpSession session) {
      SessionUtil.setData(key, value, session);
   }

   public static void setData(String key, Object value, String clientId) {
      SessionUtil.setData(key, value, clientId);
   }

   public static Object getSyncObject(String name, HttpSession session) {
      return SessionUtil.getSyncObject(name, session);
   }

   public static HttpServletRequest getHttpRequest() {
      return SessionUtil.getHttpRequest();
   }
}
