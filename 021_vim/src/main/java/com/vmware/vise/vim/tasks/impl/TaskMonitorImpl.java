package com.vmware.vise.vim.tasks.impl;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The class provides default implementation of {@link TaskMonitor} API.
 */
public class TaskMonitorImpl implements TaskMonitor {

   private DataService _dataService;
   /**
    * Creates TaskMonitor instance using given dataService object.
    * @param dataService DataService instance
    */
   public TaskMonitorImpl(DataService dataService) {
      _dataService = dataService;
   }

   @Override
   public List<TaskInfo> monitorTasks(List<ManagedObjectReference> taskMoRefs) throws Exception {
      ArrayList<TaskInfo> completedTaskInfos = new ArrayList<TaskInfo>();

      // Null or empty input returns an empty list without querying.
      if (taskMoRefs != null && !taskMoRefs.isEmpty()) {
        completedTaskInfos = monitorTasksCompletion(taskMoRefs, _dataService);
      }
      return completedTaskInfos;
   }

   @Override
   public TaskInfo monitorTask(ManagedObjectReference taskMoRef) throws Exception {
      List<ManagedObjectReference> taskRefs = new ArrayList<ManagedObjectReference>();
      taskRefs.add(taskMoRef);
      // This blocks until the single task completes, so the list then holds exactly one element.
      return monitorTasks(taskRefs).get(0);
   }

   private ArrayList<TaskInfo> monitorTasksCompletion(List<ManagedObjectReference> taskMoRefs, DataService dataService)
         throws Exception {
      ArrayList<TaskInfo> completedTasksInfo = new ArrayList<TaskInfo>();
      // Work on duplicates of the task references in order not to modify the input list
      final Set<ManagedObjectReference> taskMoRefDuplicates = new HashSet<ManagedObjectReference>(taskMoRefs);

      // Returns only once every remaining task has reached success or error.
      while (!taskMoRefDuplicates.isEmpty()) {
         boolean isWaiting = false;
         ManagedObjectReference[] taskMoRefsArray =
         taskMoRefDuplicates.toArray(new ManagedObjectReference[0]);
         List<PropertyValue> results = Arrays.asList(QueryUtil.getProperty(dataService,
             taskMoRefsArray, "info"));
         for (PropertyValue pv : results) {
            ManagedObjectReference taskMoRef = (ManagedObjectReference) pv.resourceObject;
            TaskInfo taskInfo = (TaskInfo) pv.value;
            if (isTaskCompleted(taskInfo)) {
               // If the task is completed, add its info to the list and remove the task from the working set
               completedTasksInfo.add(taskInfo);
               taskMoRefDuplicates.remove(taskMoRef);
            } else {
               // Sleeps only when some task is still pending. A round where every returned task
               // completed loops again at once.
               isWaiting = true;
            }
         }
        try {
            if (isWaiting) {
               // Sleep for a second before the next check if there is a task are still running
               Thread.sleep(1000L);
            }
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
         }
      }
      return completedTasksInfo;
   }

   private static boolean isTaskCompleted(TaskInfo taskInfo) {
      // A missing info and any state other than error or success, such as queued or running, count
      // as still in progress.
      if (taskInfo == null) {
         return false;
      }
      if (taskInfo.state == TaskInfo.State.error || taskInfo.state == TaskInfo.State.success) {
         return true;
      }
      return false;
   }
}
