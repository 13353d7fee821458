// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.vm;

public class RuntimeInfo extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vim.VirtualMachine.ConnectionState connectionState;

   public com.vmware.vim.binding.vim.VirtualMachine.ConnectionState getConnectionState() {
      return connectionState;
   }

   public void setConnectionState(com.vmware.vim.binding.vim.VirtualMachine.ConnectionState connectionState) {
      this.connectionState = connectionState;
   }

   public com.vmware.vim.binding.vim.VirtualMachine.PowerState powerState;

   public com.vmware.vim.binding.vim.VirtualMachine.PowerState getPowerState() {
      return powerState;
   }

   public void setPowerState(com.vmware.vim.binding.vim.VirtualMachine.PowerState powerState) {
      this.powerState = powerState;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference host;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getHost() {
      return host;
   }

   public void setHost(com.vmware.vim.binding.vmodl.ManagedObjectReference host) {
      this.host = host;
   }
}
