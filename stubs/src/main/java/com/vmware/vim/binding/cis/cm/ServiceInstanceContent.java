// Stands in for the management server's client binding (outside code): a data object interface.
package com.vmware.vim.binding.cis.cm;

public interface ServiceInstanceContent {
   com.vmware.vim.binding.vmodl.ManagedObjectReference getServiceManager();

   void setServiceManager(com.vmware.vim.binding.vmodl.ManagedObjectReference serviceManager);
}
