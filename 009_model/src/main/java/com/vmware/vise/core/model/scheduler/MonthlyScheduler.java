/*
 * Adds no fields and keeps DailyScheduler's interval, minute, hour and subScheduler.
 */
package com.vmware.vise.core.model.scheduler;

import com.vmware.vise.core.model.data;

@data
public class MonthlyScheduler extends DailyScheduler {
}
