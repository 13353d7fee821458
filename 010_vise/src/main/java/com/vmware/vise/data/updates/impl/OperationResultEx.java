package com.vmware.vise.data.updates.impl;

import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.OperationType;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;

/**
 * An operation result with its operation type and, for a task, the task's latest info.
 */
class OperationResultEx {
   /** The operation. */
   public final OperationType operationType;
   /** Its result. */
   public final OperationResult operationResult;
   /** The latest info of the result's task, once polled. */
   public ClientTaskInfo taskInfo;

   OperationResultEx(OperationType operationType, OperationResult operationResult) {
      this.operationType = operationType;
      this.operationResult = operationResult;
   }
}
