package com.vmware.vise.data.updates;

import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.OperationType;

/**
 * Tells the clients which objects the finished (or, for tasks, finishing) operations
 * changed.
 */
public interface ObjectUpdatesManager {
   /**
    * Sends the change notifications of the given operation results.
    */
   void sendUpdates(OperationResult[] results, OperationType operationType);
}
