/*
 * Stand-in for the tc-KISS container API (com.vmware.tckiss.core).
 */
package com.vmware.tckiss.core;

/**
 * Listens for services being exported and withdrawn.
 */
public interface ServiceListener {

   void onServiceEvent(ServiceEvent evt);
}
