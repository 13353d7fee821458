package com.vmware.vise.data.common;

/**
* Thrown to indicate that 
* the result objects of anchored property queries from the given object
* should be treated as not supported.
*/
public class UnsupportedPropertyException extends RuntimeException {
   /**
    * The serialVersionUID is fixed so that the serialized form does not depend on the class's
    * computed UID.
    */
   private static final long serialVersionUID = 1L;
   /**
    * Constructs an {@code UnsupportedPropertyException} with the specified detail message.
    *
    * @param msg The detail message.
    */
   public UnsupportedPropertyException(String msg) {
      super(msg);
   }

   /**
    * Creates an {@code UnsupportedPropertyException} with no detail message.
    */
   public UnsupportedPropertyException() {
      super();
   }

   /**
    * Constructs an {@code UnsupportedPropertyException} with the specified cause.
    *
    * @param cause The cause of the exception.
    */
   public UnsupportedPropertyException(Throwable cause) {
      super(cause);
   }

   /**
    * Constructs an {@code UnsupportedPropertyException} with the specified detail message and cause.
    *
    * @param msg The detail message.
    * @param cause The cause of the exception.
    */
   public UnsupportedPropertyException(String msg, Throwable cause) {
      super(msg, cause);
   }
}
