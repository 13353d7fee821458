package com.vmware.vise.vim.sca.impl.security;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.security.SignInfo;
import com.vmware.vise.vim.security.sso.impl.NgcSolutionUser;

import java.security.PrivateKey;

/**
 * Implementation of {@link SignInfo} that encapsulates
 * Signing information, containing solution user token, private key and the 
 * message validity time accepted in this implementation.
 */
public class SolutionUserSignInfoImpl implements SignInfo
{
   /**
    * 60 * 10 = 600 seconds, the same ten-minute validity as SessionTokenSignInfoImpl.
    */
   public final static int DEFAULT_MESSAGE_VALIDITY = 60 * 10;
   private final NgcSolutionUser      _solutionUser;

   public SolutionUserSignInfoImpl(NgcSolutionUser solutionUser)
   {
      super();
      _solutionUser = solutionUser;
   }

   @Override
   public SamlToken getSamlToken()
   {
      // The token is read from the solution user on each call. This object keeps only the solution
      // user reference.
      return _solutionUser.getLoggedInToken();
   }


   @Override
   public PrivateKey getSignerPrivateKey()
   {
      return _solutionUser.getPrivateKey();
   }

   @Override
   public int getMessageValidity()
   {
      return DEFAULT_MESSAGE_VALIDITY;
   }

}
