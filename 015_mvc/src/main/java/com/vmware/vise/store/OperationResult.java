package com.vmware.vise.store;

/**
 * The outcome of a call of the persistence service.
 */
public class OperationResult {
   /** The result of the call, or null. */
   public Object result;
   /** The error that stopped the call, or null when it succeeded. */
   public Exception error;
}
