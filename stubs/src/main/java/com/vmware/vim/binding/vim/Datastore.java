// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim;

public interface Datastore extends com.vmware.vim.binding.vim.ManagedEntity {
   com.vmware.vim.binding.vim.Datastore.Summary getSummary();

   com.vmware.vim.binding.vmodl.ManagedObjectReference getBrowser();
   public static class Summary extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public long capacity;

      public long getCapacity() {
         return capacity;
      }

      public void setCapacity(long capacity) {
         this.capacity = capacity;
      }

      public long freeSpace;

      public long getFreeSpace() {
         return freeSpace;
      }

      public void setFreeSpace(long freeSpace) {
         this.freeSpace = freeSpace;
      }
   }
}
