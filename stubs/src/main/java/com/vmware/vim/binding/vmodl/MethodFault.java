// Stands in for the management server's client binding (outside code): the base of the server's faults.
package com.vmware.vim.binding.vmodl;

/**
 * A fault the server (or the client for it) reports for a method call.
 */
public class MethodFault extends RuntimeException implements DataObject {
   private static final long serialVersionUID = 1L;

   private String message;
   private Throwable faultCause;
   private LocalizableMessage[] faultMessage;

   public MethodFault() {
   }

   public MethodFault(String message) {
      this.message = message;
   }

   @Override
   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public Throwable getFaultCause() {
      return faultCause;
   }

   public void setFaultCause(Throwable faultCause) {
      this.faultCause = faultCause;
   }

   public LocalizableMessage[] getFaultMessage() {
      return faultMessage;
   }

   public void setFaultMessage(LocalizableMessage[] faultMessage) {
      this.faultMessage = faultMessage;
   }

   @Override
   public Object clone() {
      try {
         return super.clone();
      } catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }
}
