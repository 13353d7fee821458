// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim;

public class ElementDescription extends com.vmware.vim.binding.vim.Description {
   private static final long serialVersionUID = 1L;

   public String key;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }
}
