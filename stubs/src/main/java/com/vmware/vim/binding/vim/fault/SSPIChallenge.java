// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.vim.fault;

public class SSPIChallenge extends com.vmware.vim.binding.vim.fault.VimFault {
   private static final long serialVersionUID = 1L;

   public SSPIChallenge() {
   }

   public SSPIChallenge(String message) {
      super(message);
   }

   public String base64Token;

   public String getBase64Token() {
      return base64Token;
   }

   public void setBase64Token(String base64Token) {
      this.base64Token = base64Token;
   }
}
