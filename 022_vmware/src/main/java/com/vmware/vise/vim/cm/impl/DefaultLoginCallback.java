package com.vmware.vise.vim.cm.impl;

import com.vmware.vim.binding.cis.cm.ComponentManager;
import com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault;
import com.vmware.vim.binding.cis.cm.fault.InvalidLoginFault;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.SignInfo;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vise.vim.cm.LoginCallback;
import com.vmware.vise.vim.security.sso.impl.NgcSolutionUser;

/**
 * Default component manager login callback which authenticate by solution identity with known key.
 */
public class DefaultLoginCallback implements LoginCallback {

   private final ComponentManagerLocator _cmLocator;
   private static final String ALREADY_LOGGED_IN_ERROR =
         "cis.exception.invalidLoginFault.alreadyAuthenticated";

   /**
    * Create DefaultLoginCallback
    *
    * @param locator
    */
   public DefaultLoginCallback(ComponentManagerLocator locator) {
      _cmLocator = locator;
   }

   /**
    * Login by solution identity with known key.
    * 
    * @throws  ComponentManagerFault
    */
   @Override
   public synchronized void login(final ComponentManager cm)
         throws ComponentManagerFault {
      // Synchronized, so concurrent logins through one callback run one at a time. The key and
      // token are fetched on every call, so each login uses the current token.
      NgcSolutionUser solutionUser = NgcSolutionUser.instance();
      login(cm, new SignInfoImpl(solutionUser.getPrivateKey(), solutionUser.getLoggedInToken())) ;
   }

   /**
    * Logs in by token, the request signed with the given key and token. A client that is
    * already logged in stays logged in.
    */
   private void login(final ComponentManager cm, final SignInfo signInfo)
         throws ComponentManagerFault {
      RequestContextImpl requestContext = new RequestContextImpl();
      requestContext.setSignInfo(signInfo);
      ((Stub) cm)._setRequestContext(requestContext);
      try {
         cm.loginByToken();
      } catch (InvalidLoginFault fault) {
         if (!ALREADY_LOGGED_IN_ERROR.equals(fault.getErrorMessage())) {
            throw fault;
         }
      }
   }
}
