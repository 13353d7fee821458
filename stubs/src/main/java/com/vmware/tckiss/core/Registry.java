/*
 * Stand-in for the tc-KISS container API (com.vmware.tckiss.core): the registry of the
 * applications deployed in the server and of the services they export to each other.
 */
package com.vmware.tckiss.core;

/**
 * The registry of the deployed applications and of their exported services.
 */
public interface Registry {

   /**
    * Returns the application with the given name (its context path without the leading '/'),
    * or null if no such application is deployed.
    */
   Application getApplication(String name);

   /**
    * Adds a listener of "addApplication" / "removeApplication" events. The listener is told at
    * once about the applications already deployed.
    */
   void addApplicationListener(ApplicationListener listener);

   void removeApplicationListener(ApplicationListener listener);

   /**
    * Returns the services exported under the given interface; an empty array if there is none.
    */
   Service[] getServices(Class<?> type);

   /**
    * Adds a listener of "addService" / "removeService" events.
    */
   void addServiceListener(ServiceListener listener);
}
