// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.vmodl.fault;

public class InvalidRequest extends com.vmware.vim.binding.vmodl.RuntimeFault {
   private static final long serialVersionUID = 1L;

   public InvalidRequest() {
   }

   public InvalidRequest(String message) {
      super(message);
   }
}
