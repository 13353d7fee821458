/*
 * Root of the schedule hierarchy, so every scheduler class here inherits activeTime and
 * expireTime.
 */
package com.vmware.vise.core.model.scheduler;

import com.vmware.vise.core.model.data;

import java.util.Date;

@data
public class Scheduler {
   public Date activeTime;
   public Date expireTime;
}
