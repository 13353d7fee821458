/*
 * Spring MVC controller, under GET /usersessionex, that gives the web session's logged-in user a
 * clone ticket for a chosen vCenter server and reports internal-user info. acquireCloneTicket
 * reads the user name from session data and rejects an empty one. It then resolves the VcService
 * by serverGuid, reaches that server's SessionManager through the service instance content, and
 * asks it for a clone ticket. The ticket is returned in a CloneSessionInfo together with server
 * info, user name and locale. getInternalInfo only reads the two instance fields.
 */
package com.vmware.vise.mvc.controllers;

import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.security.Util;
import com.vmware.vsphere.client.usersession.CloneSessionInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Internal Controller responsible for user session management on client
 * server side.
 */
@Controller
@RequestMapping(value = "/usersessionex", method = RequestMethod.GET)
public class UserSessionInternalController extends ExceptionHandler {

   /**
    * Sent to the client as the string "isInternal" by getInternalInfo.
    */
   private boolean internalUser = false;

   /**
    * Added to the internal-info map only when it is non-null.
    */
   private String hostName = null;

   private static final Log _logger = LogFactory.getLog(
         UserSessionInternalController.class);


   /**
    * Full path is /usersessionex/acquireCloneTicket/{serverGuid}; the class-level mapping limits
    * it to GET.
    */
   @RequestMapping("/acquireCloneTicket/{serverGuid}")
   @ResponseBody
   public CloneSessionInfo acquireCloneTicket(
         @PathVariable("serverGuid") String serverGuid) throws Exception {

      // A null or empty "USER_NAME" entry marks a session with no logged-in user.
      String username = (String) SessionUtil.getData("USER_NAME");
      // protect from a case when the acquireCloneTicket gets called on an
      // inactive session
      if (StringUtil.isNullOrEmpty(username)) {
         _logger.error("acquireCloneTicket called on an inactive session.");
         // Reports the missing authentication through MixedUtil before any call reaches the
         // server.
         MixedUtil.throwNotAuthenticatedError(null);
      }

      VcService vcService = VimSessionUtil.getService(serverGuid);

      // The session manager reference comes from the server's service instance content and is
      // turned into a callable binding by ManagedObjectUtil.
      ManagedObjectReference mor = vcService.getServiceInstanceContent().sessionManager;
      SessionManager sessionManager = (SessionManager)
            ManagedObjectUtil.getManagedObject(mor);

      // In the vSphere API, a clone ticket lets another client clone this user's existing server
      // session without sending credentials.
      String sessionTicket = sessionManager.acquireCloneTicket();

      CloneSessionInfo csi = new CloneSessionInfo();
      csi.setServerInfo(Util.toServerInfo(vcService));
      csi.setSessionTicket(sessionTicket);
      csi.setUserName(username);
      // A null locale leaves the locale field of the result unset.
      Locale locale = ResourceUtil.getLocale();
      if (locale != null) {
         csi.setLocale(locale.toString());
      }

      return csi;
   }

   /**
    * Check whether the currently logged in user is internal.
    */
   @RequestMapping(value = "/internalinfo", method = RequestMethod.GET)
   @ResponseBody
   public Map<String, String> getInternalInfo() {
      // Values are strings, so the flag is sent as "true" or "false".
      Map<String, String> retMap = new HashMap<String, String>();
      retMap.put("isInternal",  String.valueOf(internalUser));
      if (hostName != null) {
         retMap.put("hostName",  hostName);
      }
      return retMap;
   }

}
