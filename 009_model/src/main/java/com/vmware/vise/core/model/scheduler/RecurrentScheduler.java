/*
 * Base of the repeating schedules, adding an int interval to Scheduler.
 */
package com.vmware.vise.core.model.scheduler;

import com.vmware.vise.core.model.data;

@data
public class RecurrentScheduler extends Scheduler {
   public int interval;
}
