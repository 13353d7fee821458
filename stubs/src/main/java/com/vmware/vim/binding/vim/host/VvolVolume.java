// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim.host;

public interface VvolVolume extends com.vmware.vim.binding.vmodl.ManagedObject {
   public static class HostProtocolEndpoint extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public com.vmware.vim.binding.vmodl.ManagedObjectReference key;

      public com.vmware.vim.binding.vmodl.ManagedObjectReference getKey() {
         return key;
      }

      public void setKey(com.vmware.vim.binding.vmodl.ManagedObjectReference key) {
         this.key = key;
      }

      public com.vmware.vim.binding.vim.host.ProtocolEndpoint[] protocolEndpoint;

      public com.vmware.vim.binding.vim.host.ProtocolEndpoint[] getProtocolEndpoint() {
         return protocolEndpoint;
      }

      public void setProtocolEndpoint(com.vmware.vim.binding.vim.host.ProtocolEndpoint[] protocolEndpoint) {
         this.protocolEndpoint = protocolEndpoint;
      }
   }
}
