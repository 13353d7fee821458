// Stands in for the management server's client binding (outside code): a data object interface.
package com.vmware.vim.binding.vmodl;

public interface KeyAnyValue extends com.vmware.vim.binding.vmodl.DynamicData {
   String getKey();

   void setKey(String key);

   Object getValue();

   void setValue(Object value);
}
