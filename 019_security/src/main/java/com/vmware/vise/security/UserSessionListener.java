package com.vmware.vise.security;

import java.util.Locale;

import javax.servlet.http.HttpSessionEvent;

/**
 * A service that is told when a user's session starts (after a successful login) and when it
 * ends (logout or session time-out). Implementations are found through the service registry by
 * the name of this interface; they run in parallel with each other.
 */
public interface UserSessionListener {
   /**
    * Called after a successful login.
    *
    * @param event the event of the logged-in HTTP session
    * @param locale the locale of the login request
    */
   public void sessionStarted(HttpSessionEvent event, Locale locale) throws Exception;

   /**
    * Called when the user logs out or the session ends.
    *
    * @param event the event of the HTTP session that ends
    */
   public void sessionEnded(HttpSessionEvent event) throws Exception;
}
