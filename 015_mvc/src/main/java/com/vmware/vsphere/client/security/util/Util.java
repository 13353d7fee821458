package com.vmware.vsphere.client.security.util;

import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.session.SessionUtil;

import javax.servlet.http.HttpSession;

/**
 * Session helpers of the security layer.
 */
public final class Util {

   private Util() {
   }

   /**
    * The user session of the current request, from the user name that the login stored in the
    * session (USER_NAME).
    *
    * @return the session, or null when no user is logged in
    */
   public static UserSession getUserSession() {
      HttpSession session = SessionUtil.getHttpSession(false);
      if (session == null) {
         return null;
      }
      String userName = (String) SessionUtil.getData("USER_NAME", session);
      if (StringUtil.isNullOrEmpty(userName)) {
         return null;
      }
      UserSession userSession = new UserSession();
      userSession.userName = userName;
      return userSession;
   }
}
