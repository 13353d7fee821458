package com.vmware.vise.util.i18n;

import java.util.Locale;
import java.util.Map;

/**
 * Gives the localized resources of all plug-ins.
 */
public interface I18nManager {

   /**
    * Loads the resources of the plug-ins for the locale, if not loaded yet.
    */
   void loadResources(Locale locale);

   /**
    * @return the messages of each resource bundle by bundle name, for the locale
    */
   Map<String, Map<String, String>> getResourceMap(Locale locale);
}
