package com.vmware.vise.vim.security.accesscontrol;

/**
 * Hands out user and solution authorization services, preferring one registered for the given
 * object over the default.
 */
public interface AuthorizationServiceManager {

   /**
    * Returns authorization service specific for the requested object. If there
    * isn't any object specific service registered, it returns the default one.
    *
    * @param object
    *           The object for which to get the service.
    *
    * @return Authorization service for the user.
    */
   public AuthorizationService getService(Object object);

   /**
    * Returns solution authorization service specific for the requested object.
    * If there isn't any object specific service registered, it returns the
    * default one.
    *
    * @param object
    *           The object for which to get the solution service.
    *
    * @return Authorization service.
    */
   public AuthorizationService getSolutionService(Object object);
}
