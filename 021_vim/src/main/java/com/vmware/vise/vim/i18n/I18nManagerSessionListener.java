package com.vmware.vise.vim.i18n;

import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.i18n.I18nManager;

import java.util.Locale;

import javax.servlet.http.HttpSessionEvent;

/**
 * UserSessionListener that calls I18nManager.loadResources(Locale) with the
 * locale of the started session.
 *
 * @see I18nManager
 *
 */
public class I18nManagerSessionListener implements UserSessionListener {

   private final I18nManager _i18nManager;

   public I18nManagerSessionListener(I18nManager i18nManager) {
      super();
      _i18nManager = i18nManager;
   }

   /**
    * Load resources using the locale.
    * 
    * @see I18nManager#loadResources(Locale)
    * 
    */
   @Override
   public void sessionStarted(HttpSessionEvent event, Locale locale)
         throws Exception {
      // The locale is the one given with the session start event; this listener keeps no
      // per-session state, so sessionEnded has nothing to undo.
      _i18nManager.loadResources(locale);
   }

   /**
    * No implementation
    */
   @Override
   public void sessionEnded(HttpSessionEvent event) throws Exception {
   }
}
