// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.sca;

public class ServiceInstanceContent extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference serviceManager;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getServiceManager() {
      return serviceManager;
   }

   public void setServiceManager(com.vmware.vim.binding.vmodl.ManagedObjectReference serviceManager) {
      this.serviceManager = serviceManager;
   }
}
