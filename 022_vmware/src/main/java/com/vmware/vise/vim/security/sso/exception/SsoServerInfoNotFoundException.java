package com.vmware.vise.vim.security.sso.exception;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Thrown to indicate that the SSO server information could not be located.
 *
 */
public class SsoServerInfoNotFoundException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public SsoServerInfoNotFoundException() {
      // The message comes from the "VimServices" bundle, resolved with this class's own class
      // loader.
      super(formatMessage());
   }

   private static String formatMessage() {
      return ResourceUtil.getString("VimServices", "error.ssoServerNotLocated",
            SsoServerInfoNotFoundException.class.getClassLoader());
   }

}
