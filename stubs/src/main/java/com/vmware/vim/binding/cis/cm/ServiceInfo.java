// Stands in for the management server's client binding (outside code): a data object interface.
package com.vmware.vim.binding.cis.cm;

public interface ServiceInfo {
   String getServiceId();

   void setServiceId(String serviceId);

   String getOwnerId();

   void setOwnerId(String ownerId);

   String getHostId();

   void setHostId(String hostId);

   String getServiceVersion();

   void setServiceVersion(String serviceVersion);

   String getServiceNameResourceKey();

   void setServiceNameResourceKey(String serviceNameResourceKey);

   String getServiceDescriptionResourceKey();

   void setServiceDescriptionResourceKey(String serviceDescriptionResourceKey);

   com.vmware.vim.binding.cis.cm.ServiceType getServiceType();

   void setServiceType(com.vmware.vim.binding.cis.cm.ServiceType serviceType);

   com.vmware.vim.binding.cis.cm.ServiceEndPoint[] getServiceEndPoints();

   void setServiceEndPoints(com.vmware.vim.binding.cis.cm.ServiceEndPoint[] serviceEndPoints);
}
