// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.impl.vmodl;

public class KeyAnyValueImpl extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl implements com.vmware.vim.binding.vmodl.KeyAnyValue {
   private static final long serialVersionUID = 1L;

   public String key;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public Object value;

   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }

   public KeyAnyValueImpl() {
   }

   public KeyAnyValueImpl(String key, Object value) {
      this.key = key;
      this.value = value;
   }
}
