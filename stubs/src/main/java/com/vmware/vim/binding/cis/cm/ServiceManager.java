// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.cis.cm;

public interface ServiceManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.cis.cm.ServiceInfo retrieveService(String serviceId);

   com.vmware.vim.binding.cis.cm.ServiceInfo[] search(com.vmware.vim.binding.cis.cm.SearchCriteria criteria);
}
