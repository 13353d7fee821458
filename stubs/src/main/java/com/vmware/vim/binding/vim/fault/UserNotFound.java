// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.vim.fault;

public class UserNotFound extends com.vmware.vim.binding.vim.fault.VimFault {
   private static final long serialVersionUID = 1L;

   public UserNotFound() {
   }

   public UserNotFound(String message) {
      super(message);
   }

   public String principal;

   public String getPrincipal() {
      return principal;
   }

   public void setPrincipal(String principal) {
      this.principal = principal;
   }

   public boolean unresolved;

   public boolean isUnresolved() {
      return unresolved;
   }

   public void setUnresolved(boolean unresolved) {
      this.unresolved = unresolved;
   }
}
