// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.event;

public class AlarmEventArgument extends com.vmware.vim.binding.vim.event.EntityEventArgument {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference alarm;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getAlarm() {
      return alarm;
   }

   public void setAlarm(com.vmware.vim.binding.vmodl.ManagedObjectReference alarm) {
      this.alarm = alarm;
   }
}
