package com.vmware.vise.util.service;

import java.util.List;

/**
 * The registry of the services that the applications and plug-ins of the
 * container publish, looked up by the name of the interface they implement.
 */
public interface ServiceRegistry {

   /**
    * Publishes a service under the interface name.
    */
   void registerService(String className, Object service);

   /**
    * @return the first service of the interface, or null
    */
   Object getService(String className);

   /**
    * @return the services of the interface
    */
   List<Object> getServices(String className);

   /**
    * Registers the listener for the services of the interface; it is told at
    * once of the services already there.
    */
   void registerServiceListener(String interfaceName, ServiceListener listener);

   /**
    * Stops telling the listener of the services of the interface.
    */
   void unregisterServiceListener(String interfaceName, ServiceListener listener);
}
