/*
 * Describes a scheduled task by its name, description, source, enabled flag and notification
 * string. The task and its recurrence are both typed as plain Object.
 */
package com.vmware.vise.core.model.scheduling;

import com.vmware.vise.core.model.data;

@data
public class ScheduledTaskSpec {

   private static final long serialVersionUID = 1L;

   public Object scheduledTask;
   public Object recurrence;
   public String name;
   public String description;
   public String source;
   public boolean enabled;

   public String notification;
}
