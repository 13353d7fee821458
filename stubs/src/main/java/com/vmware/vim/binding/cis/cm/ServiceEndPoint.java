// Stands in for the management server's client binding (outside code): a data object interface.
package com.vmware.vim.binding.cis.cm;

public interface ServiceEndPoint {
   java.net.URI getUrl();

   void setUrl(java.net.URI url);

   com.vmware.vim.binding.cis.cm.ServiceEndPointType getEndPointType();

   void setEndPointType(com.vmware.vim.binding.cis.cm.ServiceEndPointType endPointType);

   String[] getSslTrust();

   void setSslTrust(String[] sslTrust);

   com.vmware.vim.binding.cis.cm.ServiceEndPointData[] getEndPointData();

   void setEndPointData(com.vmware.vim.binding.cis.cm.ServiceEndPointData[] endPointData);
}
