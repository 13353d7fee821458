package com.vmware.vise.reporting.service;

/**
 * Thrown when a reporting service (persistence, search) fails.
 */
public class ServiceException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public ServiceException(String msg) {
      super(msg);
   }

   public ServiceException(Throwable cause) {
      super(cause);
   }

   public ServiceException(String msg, Throwable cause) {
      super(msg, cause);
   }
}
