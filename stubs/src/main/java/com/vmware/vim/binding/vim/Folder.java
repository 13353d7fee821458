// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim;

@com.vmware.vim.binding.vmodl.wsdlName("Folder")
public interface Folder extends com.vmware.vim.binding.vim.ManagedEntity {
}
