/*
 * Checked exception for the expression query package; each constructor passes its message and
 * cause unchanged to Exception.
 */
package com.vmware.vise.data.query.expression;

public class ExpressionException extends Exception {
   
   /**
    * Fixed serial version keeps serialized instances compatible across builds.
    */
   private static final long serialVersionUID = 1L;

   public ExpressionException() {
      super();
   }
   
   public ExpressionException(String message) {
      super(message);
   }
   
   public ExpressionException(final String msg, final Throwable cause) {
      super(msg, cause);
   }
   
   public ExpressionException(final Throwable cause) {
      super(cause);
   }

}
