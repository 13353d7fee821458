// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.dataservice.tagging;

public class CategoryInfo extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;
}
