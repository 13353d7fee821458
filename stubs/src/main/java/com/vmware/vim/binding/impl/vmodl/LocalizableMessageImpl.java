// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.impl.vmodl;

public class LocalizableMessageImpl extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl implements com.vmware.vim.binding.vmodl.LocalizableMessage {
   private static final long serialVersionUID = 1L;

   public String key;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public com.vmware.vim.binding.vmodl.KeyAnyValue[] arg;

   public com.vmware.vim.binding.vmodl.KeyAnyValue[] getArg() {
      return arg;
   }

   public void setArg(com.vmware.vim.binding.vmodl.KeyAnyValue[] arg) {
      this.arg = arg;
   }

   public String message;

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }
}
