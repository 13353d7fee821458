// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.lookup;

public interface LookupService extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.lookup.Service[] find(com.vmware.vim.binding.lookup.SearchCriteria criteria);

   String getViSite();

   com.vmware.vim.binding.lookup.Service findService(String serviceId);

   String registerService(com.vmware.vim.binding.lookup.ServiceRegistrationForm form);

   void unregisterService(String serviceId);
}
