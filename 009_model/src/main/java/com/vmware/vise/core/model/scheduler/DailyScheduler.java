/*
 * Extends HourlyScheduler, so it carries interval and minute, plus an hour and a nested
 * RecurrentScheduler.
 */
package com.vmware.vise.core.model.scheduler;

import com.vmware.vise.core.model.data;

@data
public class DailyScheduler extends HourlyScheduler {
   public int hour;
   public RecurrentScheduler subScheduler;
}
