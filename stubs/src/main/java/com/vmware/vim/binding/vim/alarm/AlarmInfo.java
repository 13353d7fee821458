// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.alarm;

public class AlarmInfo extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String name;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
