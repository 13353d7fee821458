// Stands in for the management server's client binding (outside code): a data object interface.
package com.vmware.vim.binding.cis.cm;

public interface ServiceType {
   String getProductId();

   void setProductId(String productId);

   String getTypeId();

   void setTypeId(String typeId);
}
