// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.event;

public class NetworkEventArgument extends com.vmware.vim.binding.vim.event.EntityEventArgument {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference network;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getNetwork() {
      return network;
   }

   public void setNetwork(com.vmware.vim.binding.vmodl.ManagedObjectReference network) {
      this.network = network;
   }
}
