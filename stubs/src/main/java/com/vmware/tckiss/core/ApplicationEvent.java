/*
 * Stand-in for the tc-KISS container API (com.vmware.tckiss.core).
 */
package com.vmware.tckiss.core;

/**
 * An application was added ("addApplication") or removed ("removeApplication").
 */
public class ApplicationEvent {
   public static final String ADD = "addApplication";
   public static final String REMOVE = "removeApplication";

   private final String _type;
   private final Application _application;

   public ApplicationEvent(String type, Application application) {
      _type = type;
      _application = application;
   }

   public String getType() {
      return _type;
   }

   public Application getApplication() {
      return _application;
   }
}
