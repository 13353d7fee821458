// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.sso.fault;

public class ServiceFault extends com.vmware.vim.binding.vmodl.MethodFault {
   private static final long serialVersionUID = 1L;

   public ServiceFault() {
   }

   public ServiceFault(String message) {
      super(message);
   }
}
