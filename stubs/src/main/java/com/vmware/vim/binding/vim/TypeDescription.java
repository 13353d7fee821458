// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim;

public class TypeDescription extends com.vmware.vim.binding.vim.Description {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vmodl.TypeName key;

   public com.vmware.vim.binding.vmodl.TypeName getKey() {
      return key;
   }

   public void setKey(com.vmware.vim.binding.vmodl.TypeName key) {
      this.key = key;
   }
}
