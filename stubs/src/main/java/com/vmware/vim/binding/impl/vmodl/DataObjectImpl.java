// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.impl.vmodl;

public class DataObjectImpl implements com.vmware.vim.binding.vmodl.DataObject {
   private static final long serialVersionUID = 1L;

   @Override
   public Object clone() {
      try {
         return super.clone();
      } catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }
}
