// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.vmodl.query;

public class InvalidProperty extends com.vmware.vim.binding.vmodl.MethodFault {
   private static final long serialVersionUID = 1L;

   public InvalidProperty() {
   }

   public InvalidProperty(String message) {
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
