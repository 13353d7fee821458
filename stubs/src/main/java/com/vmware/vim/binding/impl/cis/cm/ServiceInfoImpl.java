// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.impl.cis.cm;

public class ServiceInfoImpl extends com.vmware.vim.binding.impl.vmodl.DataObjectImpl implements com.vmware.vim.binding.cis.cm.ServiceInfo {
   private static final long serialVersionUID = 1L;

   public String serviceId;

   public String getServiceId() {
      return serviceId;
   }

   public void setServiceId(String serviceId) {
      this.serviceId = serviceId;
   }

   public String ownerId;

   public String getOwnerId() {
      return ownerId;
   }

   public void setOwnerId(String ownerId) {
      this.ownerId = ownerId;
   }

   public String hostId;

   public String getHostId() {
      return hostId;
   }

   public void setHostId(String hostId) {
      this.hostId = hostId;
   }

   public String serviceVersion;

   public String getServiceVersion() {
      return serviceVersion;
   }

   public void setServiceVersion(String serviceVersion) {
      this.serviceVersion = serviceVersion;
   }

   public String serviceNameResourceKey;

   public String getServiceNameResourceKey() {
      return serviceNameResourceKey;
   }

   public void setServiceNameResourceKey(String serviceNameResourceKey) {
      this.serviceNameResourceKey = serviceNameResourceKey;
   }

   public String serviceDescriptionResourceKey;

   public String getServiceDescriptionResourceKey() {
      return serviceDescriptionResourceKey;
   }

   public void setServiceDescriptionResourceKey(String serviceDescriptionResourceKey) {
      this.serviceDescriptionResourceKey = serviceDescriptionResourceKey;
   }

   public com.vmware.vim.binding.cis.cm.ServiceType serviceType;

   public com.vmware.vim.binding.cis.cm.ServiceType getServiceType() {
      return serviceType;
   }

   public void setServiceType(com.vmware.vim.binding.cis.cm.ServiceType serviceType) {
      this.serviceType = serviceType;
   }

   public com.vmware.vim.binding.cis.cm.ServiceEndPoint[] serviceEndPoints;

   public com.vmware.vim.binding.cis.cm.ServiceEndPoint[] getServiceEndPoints() {
      return serviceEndPoints;
   }

   public void setServiceEndPoints(com.vmware.vim.binding.cis.cm.ServiceEndPoint[] serviceEndPoints) {
      this.serviceEndPoints = serviceEndPoints;
   }
}
