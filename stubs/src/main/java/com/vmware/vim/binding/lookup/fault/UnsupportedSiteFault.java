// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.lookup.fault;

public class UnsupportedSiteFault extends com.vmware.vim.binding.lookup.fault.ServiceFault {
   private static final long serialVersionUID = 1L;

   public UnsupportedSiteFault() {
   }

   public UnsupportedSiteFault(String message) {
      super(message);
   }
}
