/*
 * Stand-in for the certificate store client library (VECS): thrown when a store is created under
 * a name that already has one.
 */
package com.vmware.identity.vecs;

public class AlreadyExistsException extends Exception {

   private static final long serialVersionUID = 1L;

   public AlreadyExistsException(String message) {
      super(message);
   }
}
