package com.vmware.vise.reporting;

/**
 * Thrown when a fatal error happens in the reporting process.
 */
public class ReportingException extends RuntimeException {

   private static final long serialVersionUID = -6345923600797384101L;

   /**
    * Instantiates and exception object from a {@link String}, which is the
    * cause for the exception.
    *
    * @param msg
    *           a {@link String} representation of the exception
    */
   public ReportingException(String msg) {
      super(msg);
   }

   /**
    * Instantiates and exception object from an {@link Exception} object.
    *
    * @param e
    *           the source exception object
    */
   public ReportingException(Exception e) {
      super(e);
   }

   /**
    * Instantiates and exception object from a {@link String} which is the cause
    * for the exception and an {@link Exception} object, which is the source.
    *
    * @param msg
    *           a {@link String} representation of the exception
    * @param e
    *           the source exception object
    */
   public ReportingException(String msg, Exception e) {
      super(msg, e);
   }

}
