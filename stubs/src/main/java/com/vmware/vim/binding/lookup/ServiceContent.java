// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.lookup;

public class ServiceContent extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference lookupService;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getLookupService() {
      return lookupService;
   }

   public void setLookupService(com.vmware.vim.binding.vmodl.ManagedObjectReference lookupService) {
      this.lookupService = lookupService;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference serviceRegistration;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getServiceRegistration() {
      return serviceRegistration;
   }

   public void setServiceRegistration(com.vmware.vim.binding.vmodl.ManagedObjectReference serviceRegistration) {
      this.serviceRegistration = serviceRegistration;
   }
}
