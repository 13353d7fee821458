/*
 * Adds a minute field to RecurrentScheduler's interval and Scheduler's time window.
 */
package com.vmware.vise.core.model.scheduler;

import com.vmware.vise.core.model.data;

@data
public class HourlyScheduler extends RecurrentScheduler {
   public int minute;
}
