package com.vmware.vsphere.client.usersession;

import com.vmware.vise.usersession.ServerInfo;

/**
 * What a client needs to open a second session of the current user on a server: the server,
 * a clone ticket of the user's session there, the user name and the locale.
 */
public class CloneSessionInfo {
   private ServerInfo _serverInfo;
   private String _sessionTicket;
   private String _userName;
   private String _locale;

   public ServerInfo getServerInfo() {
      return _serverInfo;
   }

   public void setServerInfo(ServerInfo serverInfo) {
      _serverInfo = serverInfo;
   }

   public String getSessionTicket() {
      return _sessionTicket;
   }

   public void setSessionTicket(String sessionTicket) {
      _sessionTicket = sessionTicket;
   }

   public String getUserName() {
      return _userName;
   }

   public void setUserName(String userName) {
      _userName = userName;
   }

   public String getLocale() {
      return _locale;
   }

   public void setLocale(String locale) {
      _locale = locale;
   }
}
