package com.vmware.vise.data.query.util;

/**
 * The property a wait loop watches, and when it counts as changed.
 */
public interface PropertyChangeInfo {
   /** The watched property. */
   String getPropertyName();

   /** Whether the current value counts as changed. */
   boolean isChanged(Object value);
}
