package com.vmware.vise.core.model.scheduler;

/**
 * A day of the week.
 */
public enum DayOfWeek {
   MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
}
