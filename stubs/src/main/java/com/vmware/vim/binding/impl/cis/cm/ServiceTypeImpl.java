// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.impl.cis.cm;

public class ServiceTypeImpl extends com.vmware.vim.binding.impl.vmodl.DataObjectImpl implements com.vmware.vim.binding.cis.cm.ServiceType {
   private static final long serialVersionUID = 1L;

   public String productId;

   public String getProductId() {
      return productId;
   }

   public void setProductId(String productId) {
      this.productId = productId;
   }

   public String typeId;

   public String getTypeId() {
      return typeId;
   }

   public void setTypeId(String typeId) {
      this.typeId = typeId;
   }

   public ServiceTypeImpl() {
   }

   public ServiceTypeImpl(String productId, String typeId) {
      this.productId = productId;
      this.typeId = typeId;
   }
}
