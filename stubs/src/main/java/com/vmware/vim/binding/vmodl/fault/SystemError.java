// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.vmodl.fault;

public class SystemError extends com.vmware.vim.binding.vmodl.RuntimeFault {
   private static final long serialVersionUID = 1L;

   public SystemError() {
   }

   public SystemError(String message) {
      super(message);
   }

   public String reason;

   public String getReason() {
      return reason;
   }

   public void setReason(String reason) {
      this.reason = reason;
   }
}
