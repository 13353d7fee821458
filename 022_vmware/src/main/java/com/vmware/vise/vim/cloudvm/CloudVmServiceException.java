package com.vmware.vise.vim.cloudvm;

/**
 * Error while performing an operation on CloudVmService
 */
public class CloudVmServiceException extends Exception {
   private static final long serialVersionUID = 1L;
   /**
    * 0 means no code. The Throwable constructor leaves it 0, and throwIfError passes 0 when the
    * reply has none.
    */
   private int _errorCode = 0;

   public CloudVmServiceException(Throwable throwable) {
      super(throwable);
   }
   
   public CloudVmServiceException(String message, int errorCode) {
      super(message);
      _errorCode = errorCode;
   }

   /**
    * Error code if applicable;
    * otherwise 0;
    */
   public int getErrorCode() {
      return _errorCode;
   }
}
