// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.vmodl.fault;

public class ManagedObjectNotFound extends com.vmware.vim.binding.vmodl.RuntimeFault {
   private static final long serialVersionUID = 1L;

   public ManagedObjectNotFound() {
   }

   public ManagedObjectNotFound(String message) {
      super(message);
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference obj;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getObj() {
      return obj;
   }

   public void setObj(com.vmware.vim.binding.vmodl.ManagedObjectReference obj) {
      this.obj = obj;
   }

   public ManagedObjectNotFound(com.vmware.vim.binding.vmodl.ManagedObjectReference obj) {
      super("The object " + obj + " has already been deleted or has not been completely created");
      this.obj = obj;
   }
}
