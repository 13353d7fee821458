// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vmodl.query;

public interface PropertyCollector extends com.vmware.vim.binding.vmodl.ManagedObject {
   public static class PropertySpec extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public com.vmware.vim.binding.vmodl.TypeName type;

      public com.vmware.vim.binding.vmodl.TypeName getType() {
         return type;
      }

      public void setType(com.vmware.vim.binding.vmodl.TypeName type) {
         this.type = type;
      }

      public boolean all;

      public boolean isAll() {
         return all;
      }

      public void setAll(boolean all) {
         this.all = all;
      }

      public String[] pathSet;

      public String[] getPathSet() {
         return pathSet;
      }

      public void setPathSet(String[] pathSet) {
         this.pathSet = pathSet;
      }
   }
}
