package com.vmware.vsphere.client.common.error.impl;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vsphere.client.common.error.ErrorReportArgs;
import com.vmware.vsphere.client.common.error.ErrorReportService;
import com.vmware.vsphere.client.common.error.ErrorStack;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The error stacks of failed tasks: the task (its key on its server) is read through the data
 * service, and the error of its "info" becomes the stack: the error's message, its fault
 * messages, then its cause.
 */
public class ErrorReportServiceImpl implements ErrorReportService {

   private static final String TASK_TYPE = "Task";
   private static final String INFO_PROPERTY = "info";

   private final DataService _dataService;

   public ErrorReportServiceImpl(DataService dataService) {
      ValidationUtil.paramsNotNull(dataService);
      _dataService = dataService;
   }

   /**
    * The task is taskId, else parentTaskId; a task without an error gives an empty stack.
    *
    * @throws IllegalArgumentException when no task is named, or the server has no such task
    */
   @Override
   public ErrorStack getErrorStack(ErrorReportArgs args) throws Exception {
      String taskKey = StringUtil.isNullOrEmpty(args.taskId) ? args.parentTaskId : args.taskId;
      if (StringUtil.isNullOrEmpty(taskKey) || StringUtil.isNullOrEmpty(args.serverGuid)) {
         throw new IllegalArgumentException("A task and its server are required (event "
               + args.eventId + ")");
      }
      Object info = getTaskInfo(new ManagedObjectReference(TASK_TYPE, taskKey, args.serverGuid));
      if (info == null) {
         throw new IllegalArgumentException("No task " + taskKey + " on " + args.serverGuid);
      }
      Throwable error = info instanceof ClientTaskInfo ? ((ClientTaskInfo) info).error
            : info instanceof TaskInfo ? ((TaskInfo) info).getError() : null;
      return toErrorStack(error, new IdentityHashMap<Throwable, Boolean>());
   }

   /**
    * The task's type is given with its reference: a task reference resolves by itself only once
    * the binding's type map is loaded.
    */
   private Object getTaskInfo(ManagedObjectReference task) throws Exception {
      ObjectIdentityConstraint constraint = new ObjectIdentityConstraint();
      constraint.target = task;
      constraint.targetType = TASK_TYPE;
      ResultSet resultSet = QueryUtil.getData(_dataService,
            QueryUtil.buildQuerySpec(constraint, new String[] { INFO_PROPERTY }));
      return resultSet.items == null ? null
            : QueryUtil.findPropertyValueIn(INFO_PROPERTY, Arrays.asList(resultSet.items));
   }

   private static ErrorStack toErrorStack(Throwable error, Map<Throwable, Boolean> seen) {
      ErrorStack stack = new ErrorStack();
      if (error == null || seen.put(error, Boolean.TRUE) != null) {
         return stack;
      }
      stack.message = error.getLocalizedMessage();
      Throwable cause = error.getCause();
      if (error instanceof MethodFault) {
         MethodFault fault = (MethodFault) error;
         LocalizableMessage[] messages = fault.getFaultMessage();
         stack.messages = messages != null && messages.length > 0 ? messages : null;
         if (fault.getFaultCause() != null) {
            cause = fault.getFaultCause();
         }
      }
      if (cause != null && cause != error) {
         stack.cause = new ErrorStack[] { toErrorStack(cause, seen) };
      }
      return stack;
   }
}
