// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim.dvs;

public interface DistributedVirtualPortgroup extends com.vmware.vim.binding.vim.Network {
   public static class ConfigInfo extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String key;

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public String name;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }
}
