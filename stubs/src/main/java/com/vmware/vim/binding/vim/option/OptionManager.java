// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim.option;

public interface OptionManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.option.OptionValue[] queryView(String name);

   void updateValues(com.vmware.vim.binding.vim.option.OptionValue[] changedValue);
}
