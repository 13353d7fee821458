// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.impl.cis.cm;

public class ServiceEndPointTypeImpl extends com.vmware.vim.binding.impl.vmodl.DataObjectImpl implements com.vmware.vim.binding.cis.cm.ServiceEndPointType {
   private static final long serialVersionUID = 1L;

   public String endPointProtocol;

   public String getEndPointProtocol() {
      return endPointProtocol;
   }

   public void setEndPointProtocol(String endPointProtocol) {
      this.endPointProtocol = endPointProtocol;
   }

   public String typeId;

   public String getTypeId() {
      return typeId;
   }

   public void setTypeId(String typeId) {
      this.typeId = typeId;
   }

   public ServiceEndPointTypeImpl() {
   }

   public ServiceEndPointTypeImpl(String endPointProtocol, String typeId) {
      this.endPointProtocol = endPointProtocol;
      this.typeId = typeId;
   }
}
