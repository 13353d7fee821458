// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim;

public interface FileManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   public enum FileType {
      File, VirtualDisk;
   }
}
