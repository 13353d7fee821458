package com.vmware.vise.vim.security.sso;

/**
 * This is the interface the UI uses to get information of the SSO server(s)
 * the UI will interact with.
 */
public interface SsoServiceManager {

   /**
    * Call SSO Admin APIs as the currently logged-in user.
    * @return a service allowing to call SSO Admin APIs as the currently logged-in user
    */
   public SsoAdminService getAdminService(Object sessionObject);


   /**
    * Call SSO Admin APIs as the proxied solution user (extension).
    *
    * @return Admin service associated to the proxied Solution User
    */
   public SsoAdminService getSolutionAdminService(Object sessionObject);
}
