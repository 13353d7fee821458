package com.vmware.vise.vim.security.sso;

import com.vmware.vise.vim.security.sso.exception.SsoServiceRuntimeException;

/**
 * Settings of the SSO server that the client follows.
 */
public interface SsoConfigurationProvider {

   /** The clock tolerance of the SSO server, in seconds. */
   long getClockToleranceInSeconds() throws SsoServiceRuntimeException;

   /** Reads the settings again on next use. */
   void refresh();
}
