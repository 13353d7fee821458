// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim;

public interface ManagedEntity extends com.vmware.vim.binding.vmodl.ManagedObject {
   String getName();

   com.vmware.vim.binding.vmodl.ManagedObjectReference getParent();

   int[] getEffectiveRole();

   String[] getDisabledMethod();

   com.vmware.vim.binding.vim.alarm.AlarmState[] getTriggeredAlarmState();

   com.vmware.vim.binding.vim.event.Event[] getConfigIssue();

   public enum Status {
      gray, green, yellow, red;
   }
}
