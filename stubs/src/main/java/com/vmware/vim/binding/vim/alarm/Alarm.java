// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim.alarm;

public interface Alarm extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.alarm.AlarmInfo getInfo();
}
