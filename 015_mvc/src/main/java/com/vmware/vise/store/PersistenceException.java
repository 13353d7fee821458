package com.vmware.vise.store;

/**
 * A call of the persistence service failed.
 */
public class PersistenceException extends Exception {
   private static final long serialVersionUID = 1L;

   public PersistenceException(String message) {
      super(message);
   }
}
