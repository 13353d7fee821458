// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim;

public interface SessionManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.UserSession getCurrentSession();

   String[] getMessageLocaleList();

   String[] getSupportedLocaleList();

   String getDefaultLocale();

   com.vmware.vim.binding.vim.UserSession login(String userName, String password, String locale);

   com.vmware.vim.binding.vim.UserSession loginBySSPI(String base64Token, String locale);

   com.vmware.vim.binding.vim.UserSession loginByToken(String locale);

   com.vmware.vim.binding.vim.UserSession loginBySessionTicket(String ticket);

   com.vmware.vim.binding.vim.UserSession cloneSession(String cloneTicket);

   String acquireCloneTicket();

   String acquireSessionTicket(String spn);

   void logout();

   void setLocale(String locale);

   boolean sessionIsActive(String sessionID, String userName);
}
