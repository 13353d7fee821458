// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.lookup;

public interface ServiceRegistration extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.lookup.ServiceRegistration.Info[] list(com.vmware.vim.binding.lookup.ServiceRegistration.Filter filter);
   public static class Filter extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String siteId;

      public String getSiteId() {
         return siteId;
      }

      public void setSiteId(String siteId) {
         this.siteId = siteId;
      }

      public String nodeId;

      public String getNodeId() {
         return nodeId;
      }

      public void setNodeId(String nodeId) {
         this.nodeId = nodeId;
      }
   }
   public static class Info extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String serviceId;

      public String getServiceId() {
         return serviceId;
      }

      public void setServiceId(String serviceId) {
         this.serviceId = serviceId;
      }

      public String siteId;

      public String getSiteId() {
         return siteId;
      }

      public void setSiteId(String siteId) {
         this.siteId = siteId;
      }

      public String nodeId;

      public String getNodeId() {
         return nodeId;
      }

      public void setNodeId(String nodeId) {
         this.nodeId = nodeId;
      }
   }
}
