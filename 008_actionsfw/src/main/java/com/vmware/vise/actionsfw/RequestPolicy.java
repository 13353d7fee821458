package com.vmware.vise.actionsfw;

/**
 * Tells the actions service how to treat global actions (actions with no target types).
 */
public enum RequestPolicy {
   /** Global actions are returned together with the type-specific ones. */
   INCLUDE,
   /** Global actions are left out. */
   EXCLUDE,
   /** Only global actions are returned. */
   ONLY
}
