// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim;

public interface ServiceInstance extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.ServiceInstanceContent retrieveContent();

   com.vmware.vim.binding.vim.ServiceInstanceContent getContent();

   com.vmware.vim.binding.vim.internal.ServiceInstanceContent retrieveInternalContent();

   java.util.Calendar currentTime();
}
