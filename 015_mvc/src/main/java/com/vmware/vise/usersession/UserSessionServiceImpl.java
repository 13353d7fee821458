package com.vmware.vise.usersession;

import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.security.util.Util;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link UserSessionService} of the HTTP session of the current request: the user is the one
 * its login stored; a ping keeps the HTTP session and the user's VC sessions alive.
 */
public class UserSessionServiceImpl implements UserSessionService {
   private static final Log _logger = LogFactory.getLog(UserSessionServiceImpl.class);

   @Override
   public UserSession getUserSession() {
      return Util.getUserSession();
   }

   /**
    * Marks the HTTP session as accessed, and calls each VC of the session's linked VC groups,
    * which keeps the VC session of the login alive. A VC that fails is logged and skipped.
    */
   @Override
   public void ping() {
      HttpSession session = SessionUtil.getHttpSession(false);
      if (session == null || getUserSession() == null) {
         _logger.debug("ping(): no logged-in session");
         return;
      }
      for (LinkedVcGroup group : VimSessionUtil.getLinkedVcGroupRegistry(session).getLinkedVcGroups()) {
         for (VcService vcService : group.getVcServices()) {
            try {
               vcService.getServiceInstance().currentTime();
            } catch (Exception e) {
               _logger.warn("ping(): the session of " + vcService.getServiceUrl()
                     + " could not be kept alive: " + e);
            }
         }
      }
   }
}
