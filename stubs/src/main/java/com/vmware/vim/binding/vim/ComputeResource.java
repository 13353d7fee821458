// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim;

public interface ComputeResource extends com.vmware.vim.binding.vim.ManagedEntity {
   com.vmware.vim.binding.vmodl.ManagedObjectReference[] getHost();

   com.vmware.vim.binding.vmodl.ManagedObjectReference[] getDatastore();
}
