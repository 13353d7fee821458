// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.vmodl.fault;

public class NotSupported extends com.vmware.vim.binding.vmodl.RuntimeFault {
   private static final long serialVersionUID = 1L;

   public NotSupported() {
   }

   public NotSupported(String message) {
      super(message);
   }
}
