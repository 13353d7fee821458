// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim;

public interface ExtensionManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.Extension[] getExtensionList();

   com.vmware.vim.binding.vim.Extension findExtension(String extensionKey);
}
