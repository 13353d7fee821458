package com.vmware.vise.vim.tasks;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

/**
 * Waits for tasks to end.
 */
public interface TaskMonitor {

   /** Blocks until the task ends; its final info. */
   TaskInfo monitorTask(ManagedObjectReference taskMoRef) throws Exception;

   /** Blocks until all the tasks end; their final infos, in the same order. */
   List<TaskInfo> monitorTasks(List<ManagedObjectReference> taskMoRefs) throws Exception;
}
