package com.vmware.vise.data.query;

/**
 * Thrown to indicate problems during the querying of objects.
 */
public class DataServiceException extends RuntimeException {
   /**
    * The exception is unchecked, so query methods can throw it without declaring it.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Constructs a {@code DataServiceException}.
    * @param msg The detail message of the exception.
    */
   public DataServiceException(String msg) {
      super(msg);
   }

   /**
    * Constructs a {@code DataServiceException}.
    * @param msg The detail message of the exception.
    * @param cause The cause of the exception.
    */
   public DataServiceException(String msg, Throwable cause) {
      super(msg, cause);
   }
}
