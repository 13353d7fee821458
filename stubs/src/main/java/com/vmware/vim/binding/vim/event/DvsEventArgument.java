// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.event;

public class DvsEventArgument extends com.vmware.vim.binding.vim.event.EntityEventArgument {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference dvs;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getDvs() {
      return dvs;
   }

   public void setDvs(com.vmware.vim.binding.vmodl.ManagedObjectReference dvs) {
      this.dvs = dvs;
   }
}
