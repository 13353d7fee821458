package com.vmware.vise.vim.security.sso;

/**
 * Finds the SSO server to use.
 */
public interface SsoLocator {

   /** The SSO server: its endpoints and certificates. */
   SsoServerInfo getSsoServerInfo() throws Exception;
}
