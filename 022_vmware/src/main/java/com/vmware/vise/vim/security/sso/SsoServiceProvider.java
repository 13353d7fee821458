package com.vmware.vise.vim.security.sso;

/**
 * Gives the SSO administration service of the current user or of the solution user.
 */
public interface SsoServiceProvider {

   /** The administration service of the current session's user. */
   SsoAdminService getAdminService();

   /** The administration service of the user of the given data framework context. */
   SsoAdminService getAdminService(Object datafwkContext);

   /** The administration service of the solution user. */
   SsoAdminService getSolutionAdminService();

   /** The administration service of the solution user, for the given data framework context. */
   SsoAdminService getSolutionAdminService(Object datafwkContext);
}
