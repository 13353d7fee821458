/*
 * Declares a group of linked VC services that log in and out as one, find each member's VcService
 * and endpoints by VC GUID, resolve managed objects, and register session listeners.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.ServiceDirectory.ServiceProtocol;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.VcSessionListener;

import java.util.Collection;

public interface LinkedVcGroup
{
   void login() throws Exception;

   boolean supportsLoginByToken();

   void logout();

   Collection<VcService> getVcServices();

   VcService getVcService(String vcGuid);

   ManagedObject getManagedObject(ManagedObjectReference objectReference)
      throws Exception;

   VcService getStartUpVcService();

   ServiceEndpointEx[] getServiceEndPoints();

   boolean isHostClient();

   /**
    * Takes both VC GUID and protocol, since one VC can expose several endpoints that differ by
    * protocol.
    */
   ServiceEndpointEx getServiceEndpoint(String vcGuid, ServiceProtocol protocol);

   void addVcSessionListener(VcSessionListener listener);

   boolean removeVcSessionListener(VcSessionListener listener);
}
