// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.vmodl;

public class RuntimeFault extends com.vmware.vim.binding.vmodl.MethodFault {
   private static final long serialVersionUID = 1L;

   public RuntimeFault() {
   }

   public RuntimeFault(String message) {
      super(message);
   }
}
