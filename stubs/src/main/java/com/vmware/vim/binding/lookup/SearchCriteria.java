// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.lookup;

public class SearchCriteria extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public java.net.URI serviceType;

   public java.net.URI getServiceType() {
      return serviceType;
   }

   public void setServiceType(java.net.URI serviceType) {
      this.serviceType = serviceType;
   }

   public String viSite;

   public String getViSite() {
      return viSite;
   }

   public void setViSite(String viSite) {
      this.viSite = viSite;
   }

   public String endpointProtocol;

   public String getEndpointProtocol() {
      return endpointProtocol;
   }

   public void setEndpointProtocol(String endpointProtocol) {
      this.endpointProtocol = endpointProtocol;
   }
}
