package com.vmware.vise.core.model.monitor;

import com.vmware.vise.core.model.data;

/**
 * Describes the state of a client task.
 */
@data
public enum TaskState {
   /**
    * Declaration order fixes each ordinal, so keep it stable when adding states.
    */
   QUEUED,
   RUNNING,
   PAUSED,
   CANCELED,
   SUCCESS,
   ERROR
}
