// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.cluster;

public class DrsVmConfigInfo extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference key;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getKey() {
      return key;
   }

   public void setKey(com.vmware.vim.binding.vmodl.ManagedObjectReference key) {
      this.key = key;
   }

   public Boolean enabled;

   public Boolean getEnabled() {
      return enabled;
   }

   public void setEnabled(Boolean enabled) {
      this.enabled = enabled;
   }
}
