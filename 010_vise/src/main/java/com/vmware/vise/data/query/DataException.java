package com.vmware.vise.data.query;

/**
 * A failure to fetch some properties of some objects.
 */
public class DataException extends Exception {
   private static final long serialVersionUID = 1L;

   /** The objects whose properties could not be fetched. */
   public Object[] objects;
   /** The properties that could not be fetched. */
   public String[] properties;
   /** The cause. */
   public Throwable rootCause;

   public DataException() {
   }

   public DataException(String message, Throwable cause) {
      super(message, cause);
      rootCause = cause;
   }

   /**
    * Builds the exception for one property of one object.
    */
   public static DataException newInstance(Throwable cause, Object object, String property) {
      DataException result = new DataException(
            cause == null ? null : cause.getMessage(), cause);
      result.objects = new Object[] {object};
      result.properties = new String[] {property};
      return result;
   }
}
