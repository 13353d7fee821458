/*
 * Adds a minute count to Scheduler's activeTime and expireTime window.
 */
package com.vmware.vise.core.model.scheduler;

import com.vmware.vise.core.model.data;

@data
public class AfterStartupScheduler extends Scheduler {
   public int minute;
}
