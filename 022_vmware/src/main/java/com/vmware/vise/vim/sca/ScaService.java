package com.vmware.vise.vim.sca;

import com.vmware.vim.binding.sca.ServiceInstance;
import com.vmware.vim.binding.sca.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

/**
 * Client of the service control agent of one host.
 */
public interface ScaService {

   /** The service instance of the agent. */
   ServiceInstance getServiceInstance();

   /** The content of the service instance. */
   ServiceInstanceContent getServiceContent();

   /** A stub of the given managed object of the agent. */
   <T extends ManagedObject> T getManagedObject(ManagedObjectReference moRef);

   /** The underlying client. */
   Client getVmomiClient();
}
