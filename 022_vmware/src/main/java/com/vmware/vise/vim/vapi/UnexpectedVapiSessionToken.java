package com.vmware.vise.vim.vapi;

/**
 * Thrown when a vAPI session id belongs to no known client.
 */
public class UnexpectedVapiSessionToken extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public UnexpectedVapiSessionToken(char[] sessionId) {
      super("Unexpected vAPI session token"
            + (sessionId == null ? "" : " of length " + sessionId.length));
   }
}
