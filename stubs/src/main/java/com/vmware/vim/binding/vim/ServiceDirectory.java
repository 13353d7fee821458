// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim;

public interface ServiceDirectory extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint[] queryServiceEndpointList();

   com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint[] getService();
   public static class ServiceEndpoint extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String key;

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public String instanceUuid;

      public String getInstanceUuid() {
         return instanceUuid;
      }

      public void setInstanceUuid(String instanceUuid) {
         this.instanceUuid = instanceUuid;
      }

      public String instanceName;

      public String getInstanceName() {
         return instanceName;
      }

      public void setInstanceName(String instanceName) {
         this.instanceName = instanceName;
      }

      public String protocol;

      public String getProtocol() {
         return protocol;
      }

      public void setProtocol(String protocol) {
         this.protocol = protocol;
      }

      public String url;

      public String getUrl() {
         return url;
      }

      public void setUrl(String url) {
         this.url = url;
      }

      public String certificate;

      public String getCertificate() {
         return certificate;
      }

      public void setCertificate(String certificate) {
         this.certificate = certificate;
      }

      public String sslThumbprint;

      public String getSslThumbprint() {
         return sslThumbprint;
      }

      public void setSslThumbprint(String sslThumbprint) {
         this.sslThumbprint = sslThumbprint;
      }

      public Integer vcInstanceId;

      public Integer getVcInstanceId() {
         return vcInstanceId;
      }

      public void setVcInstanceId(Integer vcInstanceId) {
         this.vcInstanceId = vcInstanceId;
      }

      public ServiceEndpoint() {
      }

      public ServiceEndpoint(String key, String instanceUuid, String instanceName, Integer vcInstanceId, String protocol, String url, String sslThumbprint, String certificate) {
         this.key = key;
         this.instanceUuid = instanceUuid;
         this.instanceName = instanceName;
         this.vcInstanceId = vcInstanceId;
         this.protocol = protocol;
         this.url = url;
         this.sslThumbprint = sslThumbprint;
         this.certificate = certificate;
      }

      @Override
      public String toString() {
         return "ServiceEndpoint[key=" + key + ", instanceUuid=" + instanceUuid + ", instanceName=" + instanceName
               + ", protocol=" + protocol + ", url=" + url + ", sslThumbprint=" + sslThumbprint + "]";
      }
   }
   public enum ServiceProtocol {
      vimApi, vimWebServices, viImageLibrary;
   }
}
