// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.event;

public class ComputeResourceEventArgument extends com.vmware.vim.binding.vim.event.EntityEventArgument {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference computeResource;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getComputeResource() {
      return computeResource;
   }

   public void setComputeResource(com.vmware.vim.binding.vmodl.ManagedObjectReference computeResource) {
      this.computeResource = computeResource;
   }
}
