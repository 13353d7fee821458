// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.vmodl.fault;

public class InvalidArgument extends com.vmware.vim.binding.vmodl.RuntimeFault {
   private static final long serialVersionUID = 1L;

   public InvalidArgument() {
   }

   public InvalidArgument(String message) {
      super(message);
   }

   public String invalidProperty;

   public String getInvalidProperty() {
      return invalidProperty;
   }

   public void setInvalidProperty(String invalidProperty) {
      this.invalidProperty = invalidProperty;
   }
}
