// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.cis.cm;

public interface ComponentManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.cis.cm.ServiceInstanceContent retrieveServiceInstanceContent();

   void loginByToken();

   void logout();
}
