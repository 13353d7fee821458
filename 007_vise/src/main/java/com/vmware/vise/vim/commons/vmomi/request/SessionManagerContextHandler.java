package com.vmware.vise.vim.commons.vmomi.request;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;

/**
 * Signs a login by token with the token and private key of the login spec.
 */
public class SessionManagerContextHandler implements ManagedObjectContextHandler {

   private final LoginSpec _loginSpec;

   public SessionManagerContextHandler(LoginSpec loginSpec) {
      _loginSpec = loginSpec;
   }

   @Override
   public void handle(RequestContextImpl requestContext, InvocationContext icontext) {
      if ("loginByToken".equals(icontext.getMethod().getName()) && _loginSpec.token != null) {
         requestContext.setSignInfo(new SignInfoImpl(_loginSpec.privateKey, _loginSpec.token));
      }
   }
}
