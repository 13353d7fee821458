// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.event;

public class ResourcePoolEventArgument extends com.vmware.vim.binding.vim.event.EntityEventArgument {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference resourcePool;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getResourcePool() {
      return resourcePool;
   }

   public void setResourcePool(com.vmware.vim.binding.vmodl.ManagedObjectReference resourcePool) {
      this.resourcePool = resourcePool;
   }
}
