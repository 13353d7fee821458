/*
 * Holds the topic names used as message destinations; the private constructor prevents creating
 * instances.
 */
package com.vmware.vise.vim.commons.messaging;

public final class Destinations {

   private Destinations() {
   }

   public static final String RECENT_TASKS = "/topic/recent-tasks";

   public static final String ALARMS = "/topic/alarms";

   public static final String NAV_TREE = "/topic/navTree";

   public static final String OBJECT_DETAILS = "/topic/object-details";
}
