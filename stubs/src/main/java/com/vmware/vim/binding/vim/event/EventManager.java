// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim.event;

public interface EventManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.event.EventDescription getDescription();

   com.vmware.vim.binding.vim.event.Event[] queryEvents(com.vmware.vim.binding.vim.event.EventFilterSpec filter);

   void postEvent(com.vmware.vim.binding.vim.event.Event eventToPost, com.vmware.vim.binding.vim.TaskInfo taskInfo);
}
