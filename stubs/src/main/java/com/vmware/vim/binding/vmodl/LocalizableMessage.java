// Stands in for the management server's client binding (outside code): a data object interface.
package com.vmware.vim.binding.vmodl;

public interface LocalizableMessage extends com.vmware.vim.binding.vmodl.DynamicData {
   String getKey();

   void setKey(String key);

   com.vmware.vim.binding.vmodl.KeyAnyValue[] getArg();

   void setArg(com.vmware.vim.binding.vmodl.KeyAnyValue[] arg);

   String getMessage();

   void setMessage(String message);
}
