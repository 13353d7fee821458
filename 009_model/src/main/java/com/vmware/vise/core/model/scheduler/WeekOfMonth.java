package com.vmware.vise.core.model.scheduler;

/**
 * A week of the month.
 */
public enum WeekOfMonth {
   FIRST, SECOND, THIRD, FOURTH, LAST
}
