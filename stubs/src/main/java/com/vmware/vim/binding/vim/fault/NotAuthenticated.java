// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.vim.fault;

public class NotAuthenticated extends com.vmware.vim.binding.vim.fault.NoPermission {
   private static final long serialVersionUID = 1L;

   public NotAuthenticated() {
   }

   public NotAuthenticated(String message) {
      super(message);
   }
}
