// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.sso;

public interface SessionManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   void login();

   void logout();
}
