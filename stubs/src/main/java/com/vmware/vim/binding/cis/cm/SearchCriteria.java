// Stands in for the management server's client binding (outside code): a data object interface.
package com.vmware.vim.binding.cis.cm;

public interface SearchCriteria {
   com.vmware.vim.binding.cis.cm.ServiceType getServiceType();

   void setServiceType(com.vmware.vim.binding.cis.cm.ServiceType serviceType);

   com.vmware.vim.binding.cis.cm.ServiceEndPointType getEndPointType();

   void setEndPointType(com.vmware.vim.binding.cis.cm.ServiceEndPointType endPointType);

   com.vmware.vim.binding.cis.cm.site.Folder getFolder();

   void setFolder(com.vmware.vim.binding.cis.cm.site.Folder folder);

   String getSelectionMethod();

   void setSelectionMethod(String selectionMethod);

   String[] getResultFieldList();

   void setResultFieldList(String[] resultFieldList);
}
