// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vmodl;

public class DynamicProperty extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String name;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Object val;

   public Object getVal() {
      return val;
   }

   public void setVal(Object val) {
      this.val = val;
   }
}
