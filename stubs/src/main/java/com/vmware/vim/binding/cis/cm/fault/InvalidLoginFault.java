// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.cis.cm.fault;

public class InvalidLoginFault extends com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault {
   private static final long serialVersionUID = 1L;

   public InvalidLoginFault() {
   }

   public InvalidLoginFault(String message) {
      super(message);
   }
}
