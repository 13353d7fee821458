package com.vmware.vise.vim.i18n.session;

import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.i18n.I18nManager;

import java.util.Locale;

import javax.servlet.http.HttpSessionEvent;

/**
 * Server side session listener which loads the corresponding locale props'
 * resources when a user that logs in VIM server
 */
public class I18nManagerSessionListener implements
      UserSessionListener {

   /** Singleton instance of the I18nManagerImpl */
   private final I18nManager _i18nManager;


   /**
    * Constructor
    * @param i18nManager
    */
   public I18nManagerSessionListener(I18nManager i18nManager) {
      // The manager is shared and passed in from outside; this listener keeps no state of its own
      // per session.
      _i18nManager = i18nManager;
   }

   /**
    * Method to be executed in case a user has logged in
    *
    * @param httpEvent  object encapsulating the logged in session info
    * @param userLocale The preferred Locale of user
    * @throws Exception
    */
   @Override
   public void sessionStarted(HttpSessionEvent httpEvent, Locale userLocale)
         throws Exception {
      // Runs once for every started session, so each login loads resources for that user's locale.
      // Any exception from the manager propagates out of sessionStarted.
      _i18nManager.loadResources(userLocale);
   }


   /**
    * Method to be executed in case a user has logged out
    *
    * @param httpEvent  event object encapsulating the logged out session info
    *
    * @throws Exception
    */
   @Override
   public void sessionEnded(HttpSessionEvent httpEvent) throws Exception {
      // Nothing to do here
   }

}
