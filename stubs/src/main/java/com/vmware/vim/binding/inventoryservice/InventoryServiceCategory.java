// Stands in for the management server's client binding (outside code): a data object of the
// inventory service, a tag category.
package com.vmware.vim.binding.inventoryservice;

public class InventoryServiceCategory extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   /** The types of the objects that the category's tags can be attached to. */
   public com.vmware.vim.binding.dataservice.QName[] associableEntityType;
}
