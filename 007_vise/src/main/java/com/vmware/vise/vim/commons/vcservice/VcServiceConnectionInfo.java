package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.UserSession;

/**
 * The outcome of a login to a VC: the user session, the error code ("noError" on success),
 * whether the service is connected, and the session cookie.
 */
public class VcServiceConnectionInfo {

   private final UserSession _userSession;
   private final String _errorCode;
   private final boolean _connectionState;
   private final String _sessionCookie;

   public VcServiceConnectionInfo(UserSession userSession, String errorCode,
         boolean connectionState, String sessionCookie) {
      _userSession = userSession;
      _errorCode = errorCode;
      _connectionState = connectionState;
      _sessionCookie = sessionCookie;
   }

   public UserSession getUserSession() {
      return _userSession;
   }

   public String getErrorCode() {
      return _errorCode;
   }

   public boolean getConnectionState() {
      return _connectionState;
   }

   public String getSessionCookie() {
      return _sessionCookie;
   }
}
