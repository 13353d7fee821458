/*
 * Stand-in for the tc-KISS container API (the host that runs the server's applications and
 * their shared services). Only the members the project calls are here.
 */
package com.vmware.tckiss.core;

/**
 * Thrown by a container service that fails. Unchecked: callers of a service declare it
 * but need not catch it.
 */
public class ServiceException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public ServiceException(String message) {
      super(message);
   }
}
