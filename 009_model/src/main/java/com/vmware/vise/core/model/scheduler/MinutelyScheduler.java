/*
 * Adds no fields, so only its type sets it apart from RecurrentScheduler.
 */
package com.vmware.vise.core.model.scheduler;

import com.vmware.vise.core.model.data;

@data
public class MinutelyScheduler extends RecurrentScheduler {
}
