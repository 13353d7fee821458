// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.sso.fault;

public class InvalidCredentials extends com.vmware.vim.binding.vmodl.fault.SecurityError {
   private static final long serialVersionUID = 1L;

   public InvalidCredentials() {
   }

   public InvalidCredentials(String message) {
      super(message);
   }
}
