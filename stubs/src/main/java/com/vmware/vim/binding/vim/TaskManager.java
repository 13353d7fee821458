// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim;

public interface TaskManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vmodl.ManagedObjectReference[] getRecentTask();

   com.vmware.vim.binding.vim.TaskInfo createTask(com.vmware.vim.binding.vmodl.ManagedObjectReference obj, String taskTypeId, String initiatedBy, boolean cancelable, String parentTaskKey);
}
