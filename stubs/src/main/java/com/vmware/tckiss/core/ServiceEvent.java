/*
 * Stand-in for the tc-KISS container API (com.vmware.tckiss.core).
 */
package com.vmware.tckiss.core;

/**
 * A service was exported ("addService") or withdrawn ("removeService").
 */
public class ServiceEvent {
   public static final String ADD = "addService";
   public static final String REMOVE = "removeService";

   private final String _type;
   private final Service _service;

   public ServiceEvent(String type, Service service) {
      _type = type;
      _service = service;
   }

   public String getType() {
      return _type;
   }

   public Service getService() {
      return _service;
   }
}
