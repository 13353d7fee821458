package com.vmware.vise.util.service;

/**
 * Told when a service of the interface it listens for comes or goes.
 */
public interface ServiceListener {

   void serviceAdded(Object service);

   void serviceRemoved(Object service);
}
