// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.internal;

public class ServiceInstanceContent extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference serviceDirectory;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getServiceDirectory() {
      return serviceDirectory;
   }

   public void setServiceDirectory(com.vmware.vim.binding.vmodl.ManagedObjectReference serviceDirectory) {
      this.serviceDirectory = serviceDirectory;
   }
}
