/*
 * Records one run of a scheduled task as start and end dates, the TaskState it reached, and an
 * array of OperationResult entries.
 */
package com.vmware.vise.core.model.scheduling;

import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.monitor.TaskState;

import java.util.Date;

@data
public class ScheduledTaskExecutionInfo {

   private static final long serialVersionUID = 1L;

   public Date startTime;
   public Date endTime;
   public TaskState state;
   public OperationResult[] result;
}
