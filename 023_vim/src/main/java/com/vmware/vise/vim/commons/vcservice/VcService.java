/*
 * Declares a client bound to a single VC that exposes the VC's service instance and content, its
 * endpoints, its connection details, a SOAP deserializer and managed object lookup, plus
 * deprecated session accessors.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;

// A service connected to a single VC
public interface VcService
{
   ServiceInstance getServiceInstance();

   // Convenience method for getServiceInstance().content
   ServiceInstanceContent getServiceInstanceContent();

   // VC service endpoints
   ServiceEndpointEx[] getServiceEndPoints();

   Unmarshaller getDeserializer();

   String getServiceUrl();

   String getServiceGuid();

   String getServiceVersion();

   String getThumbprint();

   boolean supportsLoginByToken();

   VcServiceConnectionInfo getConnectionInfo();

   /**
    * Returns plain ServiceEndpoint entries rather than the ServiceEndpointEx entries of
    * getServiceEndPoints, so they carry no LDU GUID or endpoint type.
    */
   ServiceEndpoint[] fetchServiceEndpoints();

   <T extends ManagedObject> T getManagedObject(ManagedObjectReference mor);

   /*
    * Deprecated methods
    */

   @Deprecated public Client getVmomiClient();

   @Deprecated public String getErrorCode();

   @Deprecated public Boolean getConnectionState();

   @Deprecated public UserSession getUserSession();

   @Deprecated public String getSessionCookie();
}
