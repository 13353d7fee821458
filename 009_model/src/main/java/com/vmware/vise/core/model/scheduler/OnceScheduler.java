/*
 * Adds a single runAt date to Scheduler's activeTime and expireTime.
 */
package com.vmware.vise.core.model.scheduler;

import com.vmware.vise.core.model.data;

import java.util.Date;

@data
public class OnceScheduler extends Scheduler {
   public Date runAt;
}
