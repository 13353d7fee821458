/*
 * Adds one Boolean per weekday to DailyScheduler's fields. The flags are boxed, so each can be
 * null as well as true or false.
 */
package com.vmware.vise.core.model.scheduler;

import com.vmware.vise.core.model.data;

@data
public class WeeklyScheduler extends DailyScheduler {
   public Boolean sunday;
   public Boolean monday;
   public Boolean tuesday;
   public Boolean wednesday;
   public Boolean thursday;
   public Boolean friday;
   public Boolean saturday;
}
