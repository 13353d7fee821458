// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.lookup.fault;

public class EntryNotFoundFault extends com.vmware.vim.binding.lookup.fault.ServiceFault {
   private static final long serialVersionUID = 1L;

   public EntryNotFoundFault() {
   }

   public EntryNotFoundFault(String message) {
      super(message);
   }
}
