// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.cis.cm.fault;

public class ComponentManagerFault extends com.vmware.vim.binding.vmodl.MethodFault {
   private static final long serialVersionUID = 1L;

   public ComponentManagerFault() {
   }

   public ComponentManagerFault(String message) {
      super(message);
   }

   public int errorCode;

   public int getErrorCode() {
      return errorCode;
   }

   public void setErrorCode(int errorCode) {
      this.errorCode = errorCode;
   }

   public String errorMessage;

   public String getErrorMessage() {
      return errorMessage;
   }

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }

   public ComponentManagerFault(int errorCode, String errorMessage) {
      super(errorMessage);
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
   }
}
