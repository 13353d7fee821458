// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.event;

public class VmEventArgument extends com.vmware.vim.binding.vim.event.EntityEventArgument {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference vm;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getVm() {
      return vm;
   }

   public void setVm(com.vmware.vim.binding.vmodl.ManagedObjectReference vm) {
      this.vm = vm;
   }
}
