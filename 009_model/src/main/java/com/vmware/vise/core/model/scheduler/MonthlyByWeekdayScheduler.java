/*
 * Adds a weekday and a week-of-month offset to MonthlyScheduler's fields.
 */
package com.vmware.vise.core.model.scheduler;

import com.vmware.vise.core.model.data;

@data
public class MonthlyByWeekdayScheduler extends MonthlyScheduler {
   public WeekOfMonth offset;
   public DayOfWeek weekday;
}
