// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.impl.cis.cm;

public class SearchCriteriaImpl extends com.vmware.vim.binding.impl.vmodl.DataObjectImpl implements com.vmware.vim.binding.cis.cm.SearchCriteria {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.cis.cm.ServiceType serviceType;

   public com.vmware.vim.binding.cis.cm.ServiceType getServiceType() {
      return serviceType;
   }

   public void setServiceType(com.vmware.vim.binding.cis.cm.ServiceType serviceType) {
      this.serviceType = serviceType;
   }

   public com.vmware.vim.binding.cis.cm.ServiceEndPointType endPointType;

   public com.vmware.vim.binding.cis.cm.ServiceEndPointType getEndPointType() {
      return endPointType;
   }

   public void setEndPointType(com.vmware.vim.binding.cis.cm.ServiceEndPointType endPointType) {
      this.endPointType = endPointType;
   }

   public com.vmware.vim.binding.cis.cm.site.Folder folder;

   public com.vmware.vim.binding.cis.cm.site.Folder getFolder() {
      return folder;
   }

   public void setFolder(com.vmware.vim.binding.cis.cm.site.Folder folder) {
      this.folder = folder;
   }

   public String selectionMethod;

   public String getSelectionMethod() {
      return selectionMethod;
   }

   public void setSelectionMethod(String selectionMethod) {
      this.selectionMethod = selectionMethod;
   }

   public String[] resultFieldList;

   public String[] getResultFieldList() {
      return resultFieldList;
   }

   public void setResultFieldList(String[] resultFieldList) {
      this.resultFieldList = resultFieldList;
   }
}
