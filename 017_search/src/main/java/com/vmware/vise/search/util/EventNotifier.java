package com.vmware.vise.search.util;

/**
 * A source of events that listeners can register with.
 */
public interface EventNotifier<T extends EventArgs> {
   void registerListener(EventListener<T> listener);

   void unregisterListener(EventListener<T> listener);

   /**
    * Tells every registered listener of an event.
    */
   void notifyListeners();
}
