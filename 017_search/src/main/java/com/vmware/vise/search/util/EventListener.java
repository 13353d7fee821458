package com.vmware.vise.search.util;

/**
 * Told of the events of an {@link EventNotifier}.
 */
public interface EventListener<T extends EventArgs> {
   void update(Object sender, T args);
}
