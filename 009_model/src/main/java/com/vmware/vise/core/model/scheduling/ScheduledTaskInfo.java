/*
 * Extends ScheduledTaskSpec with read-side data: the spec and object arrays, when and by whom the
 * task was last modified, the last run's ScheduledTaskExecutionInfo, and the next run time.
 */
package com.vmware.vise.core.model.scheduling;

import com.vmware.vise.core.model.data;

import java.util.Date;

@data
public class ScheduledTaskInfo extends ScheduledTaskSpec {

   private static final long serialVersionUID = 1L;

   public Object[] spec;
   public Object[] object;
   public Date lastModifiedTime;
   public String lastModifiedUser;
   public ScheduledTaskExecutionInfo lastRunInfo;
   public Date nextRunTime;
}
