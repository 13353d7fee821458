package com.vmware.vise.search.util;

import java.util.EventObject;

/**
 * Told when a {@link State} is entered or left; the event's source is the state.
 */
public interface StateChangeListener {
   void enterPerformed(EventObject eventObject);

   void exitPerformed(EventObject eventObject);
}
