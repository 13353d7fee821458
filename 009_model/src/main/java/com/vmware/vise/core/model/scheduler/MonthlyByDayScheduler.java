/*
 * Adds a day number to everything MonthlyScheduler inherits from DailyScheduler.
 */
package com.vmware.vise.core.model.scheduler;

import com.vmware.vise.core.model.data;

@data
public class MonthlyByDayScheduler extends MonthlyScheduler {
   public int day;
}
