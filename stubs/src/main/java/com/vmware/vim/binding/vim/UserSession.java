// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim;

public class UserSession extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String key;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String userName;

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String fullName;

   public String getFullName() {
      return fullName;
   }

   public void setFullName(String fullName) {
      this.fullName = fullName;
   }

   public java.util.Calendar loginTime;

   public java.util.Calendar getLoginTime() {
      return loginTime;
   }

   public void setLoginTime(java.util.Calendar loginTime) {
      this.loginTime = loginTime;
   }

   public java.util.Calendar lastActiveTime;

   public java.util.Calendar getLastActiveTime() {
      return lastActiveTime;
   }

   public void setLastActiveTime(java.util.Calendar lastActiveTime) {
      this.lastActiveTime = lastActiveTime;
   }

   public String locale;

   public String getLocale() {
      return locale;
   }

   public void setLocale(String locale) {
      this.locale = locale;
   }

   public String messageLocale;

   public String getMessageLocale() {
      return messageLocale;
   }

   public void setMessageLocale(String messageLocale) {
      this.messageLocale = messageLocale;
   }

   public boolean extensionSession;

   public boolean isExtensionSession() {
      return extensionSession;
   }

   public void setExtensionSession(boolean extensionSession) {
      this.extensionSession = extensionSession;
   }

   public String ipAddress;

   public String getIpAddress() {
      return ipAddress;
   }

   public void setIpAddress(String ipAddress) {
      this.ipAddress = ipAddress;
   }

   public String userAgent;

   public String getUserAgent() {
      return userAgent;
   }

   public void setUserAgent(String userAgent) {
      this.userAgent = userAgent;
   }
}
