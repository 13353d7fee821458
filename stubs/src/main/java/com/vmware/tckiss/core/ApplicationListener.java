/*
 * Stand-in for the tc-KISS container API (com.vmware.tckiss.core).
 */
package com.vmware.tckiss.core;

/**
 * Listens for applications being added to and removed from the server.
 */
public interface ApplicationListener {

   void onApplicationEvent(ApplicationEvent evt);
}
