// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.impl.cis.cm;

public class ServiceEndPointImpl extends com.vmware.vim.binding.impl.vmodl.DataObjectImpl implements com.vmware.vim.binding.cis.cm.ServiceEndPoint {
   private static final long serialVersionUID = 1L;

   public java.net.URI url;

   public java.net.URI getUrl() {
      return url;
   }

   public void setUrl(java.net.URI url) {
      this.url = url;
   }

   public com.vmware.vim.binding.cis.cm.ServiceEndPointType endPointType;

   public com.vmware.vim.binding.cis.cm.ServiceEndPointType getEndPointType() {
      return endPointType;
   }

   public void setEndPointType(com.vmware.vim.binding.cis.cm.ServiceEndPointType endPointType) {
      this.endPointType = endPointType;
   }

   public String[] sslTrust;

   public String[] getSslTrust() {
      return sslTrust;
   }

   public void setSslTrust(String[] sslTrust) {
      this.sslTrust = sslTrust;
   }

   public com.vmware.vim.binding.cis.cm.ServiceEndPointData[] endPointData;

   public com.vmware.vim.binding.cis.cm.ServiceEndPointData[] getEndPointData() {
      return endPointData;
   }

   public void setEndPointData(com.vmware.vim.binding.cis.cm.ServiceEndPointData[] endPointData) {
      this.endPointData = endPointData;
   }
}
