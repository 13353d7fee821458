// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.event;

public class DatacenterEventArgument extends com.vmware.vim.binding.vim.event.EntityEventArgument {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference datacenter;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getDatacenter() {
      return datacenter;
   }

   public void setDatacenter(com.vmware.vim.binding.vmodl.ManagedObjectReference datacenter) {
      this.datacenter = datacenter;
   }
}
