// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.lookup;

public class Service extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String serviceId;

   public String getServiceId() {
      return serviceId;
   }

   public void setServiceId(String serviceId) {
      this.serviceId = serviceId;
   }

   public String serviceName;

   public String getServiceName() {
      return serviceName;
   }

   public void setServiceName(String serviceName) {
      this.serviceName = serviceName;
   }

   public String type;

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String version;

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String description;

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String productId;

   public String getProductId() {
      return productId;
   }

   public void setProductId(String productId) {
      this.productId = productId;
   }

   public String viSite;

   public String getViSite() {
      return viSite;
   }

   public void setViSite(String viSite) {
      this.viSite = viSite;
   }

   public String ownerId;

   public String getOwnerId() {
      return ownerId;
   }

   public void setOwnerId(String ownerId) {
      this.ownerId = ownerId;
   }

   public com.vmware.vim.binding.lookup.ServiceEndpoint[] endpoints;

   public com.vmware.vim.binding.lookup.ServiceEndpoint[] getEndpoints() {
      return endpoints;
   }

   public void setEndpoints(com.vmware.vim.binding.lookup.ServiceEndpoint[] endpoints) {
      this.endpoints = endpoints;
   }
}
