// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.vim.fault;

public class NotFound extends com.vmware.vim.binding.vim.fault.VimFault {
   private static final long serialVersionUID = 1L;

   public NotFound() {
   }

   public NotFound(String message) {
      super(message);
   }
}
