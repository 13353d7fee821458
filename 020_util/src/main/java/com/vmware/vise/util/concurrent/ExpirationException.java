package com.vmware.vise.util.concurrent;

/**
 * Thrown to the caller waiting on a task that expired in a pool queue before
 * it could run, when the pool's expiration policy cancels such tasks.
 */
public class ExpirationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public ExpirationException() {
      super("The task expired before it could be executed.");
   }
}
