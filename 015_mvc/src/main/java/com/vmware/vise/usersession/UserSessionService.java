package com.vmware.vise.usersession;

/**
 * Gives the session of the logged-in user and keeps it alive. Found as a service of the service
 * registry under this interface's name.
 */
public interface UserSessionService {

   /**
    * @return the session of the current user, or null when no user is logged in
    */
   UserSession getUserSession();

   /**
    * Keeps the current session alive.
    */
   void ping();
}
