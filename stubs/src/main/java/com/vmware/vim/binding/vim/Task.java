// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim;

public interface Task extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.TaskInfo getInfo();

   void setState(com.vmware.vim.binding.vim.TaskInfo.State state, Object result, com.vmware.vim.binding.vmodl.MethodFault fault);

   void updateProgress(int percentDone);
}
