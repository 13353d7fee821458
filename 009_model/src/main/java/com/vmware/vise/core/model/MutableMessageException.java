package com.vmware.vise.core.model;

/**
 * An exception whose message is a bean property, so it can be sent to the client and back.
 */
public class MutableMessageException extends Exception {
   private static final long serialVersionUID = 1L;

   private String _message;

   public MutableMessageException() {
   }

   public MutableMessageException(String message) {
      _message = message;
   }

   @Override
   public String getMessage() {
      return _message;
   }

   public void setMessage(String message) {
      _message = message;
   }
}
