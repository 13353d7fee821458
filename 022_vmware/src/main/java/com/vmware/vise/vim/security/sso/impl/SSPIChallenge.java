package com.vmware.vise.vim.security.sso.impl;

/**
 * Exception that is used by the security challenge process to
 * notify the login form of the initial token that needs to be
 * sent to the client to enable its authentication.
 *
 * Used for NTLM and Kerberos authentication.
 */
public class SSPIChallenge extends Exception {

   /**
    * Default serial version id for serialisable class
    */
   private static final long serialVersionUID = 1L;

   /**
    * The token travels in this field, not in the exception message.
    */
   private final String _base64Token;

   /**
    * Create a new challenge exception.
    *
    * @param base64Token Initial challenge token that will be returned
    *                    to the client
    */
   public SSPIChallenge(String base64Token) {
      // super() leaves the message null, so getBase64Token is the only way to read the token.
      super();
      _base64Token = base64Token;
   }

   /**
    * Returns the initial token that needs to be returned to the
    * client invoking challenge censoring.
    *
    * @return Base64 encoded token string
    */
   public String getBase64Token() {
      return _base64Token;
   }
}
