// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.vim.fault;

public class InvalidName extends com.vmware.vim.binding.vim.fault.VimFault {
   private static final long serialVersionUID = 1L;

   public InvalidName() {
   }

   public InvalidName(String message) {
      super(message);
   }

   public String name;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
