package com.vmware.vise.search.util;

/**
 * The arguments of an event; {@link #empty} for an event without any.
 */
public class EventArgs {
   public static final EventArgs empty = new EventArgs();
}
