/*
 * Declares a way to query a VC's service endpoint list through its service instance and client.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.vmomi.client.Client;

public interface ServiceDirectory
{ 
   ServiceEndpointEx[] queryServiceEndpointList(ServiceInstance vcServiceInstance, Client vimClient)
      throws Exception;
}
