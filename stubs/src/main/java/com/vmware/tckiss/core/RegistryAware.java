/*
 * Stand-in for the tc-KISS container API (com.vmware.tckiss.core).
 */
package com.vmware.tckiss.core;

/**
 * A bean that is given the registry by the container (see TcKissRegistryImpl) before its
 * initialization.
 */
public interface RegistryAware {

   void setRegistry(Registry registry);
}
