package com.vmware.vise.util.i18n;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resolves message keys by walking a locale chain: the first locale whose bundle holds the key
 * wins, and the key itself is returned when none does.
 */
public class ResourceManager {

   private static final Locale DEFAULT_LOCALE = new Locale("en", "US");
   private ArrayList<Locale> _localeChain = null;
   // Default singleton resourcemanager instance to use when session is not
   // available
   private static ResourceManager _defaultResourceManager = null;

   /**
    * To be called from I18nFactory
    * @param locales the locales making up the locale chain
    */
   ResourceManager(Locale [] locales) {
      setLocaleChain(locales);
   }
   
   /**
    * Gets an instance of the default resource manager which should be used
    * when session is not available. Manages resources in English only.
    * @return
    */
   public static ResourceManager getDefaultResourceManager() {
      // Built with a null chain, which yields the single locale en_US.
      if (_defaultResourceManager == null) {
         _defaultResourceManager = new ResourceManager(null);
      }
      return _defaultResourceManager;
   }

   /**
    * Retrieves string from resource bundle for specified locale.
    * 
    * @param packageName Name of the module
    * @param messageKey Key into the property file
    * @param loader Class loader used to load the bundle
    * @return localized string
    */
   public String getString(String packageName, String messageKey, ClassLoader loader) {
      String propertyValue = null;

      // locate the property value using the messageKey
      for (int nth = 0, size = _localeChain.size(); nth < size && propertyValue == null; nth++) {
         try {
            // A missing bundle or a missing key both raise MissingResourceException, and either
            // one moves on to the next locale.
            ResourceBundle bundle = ResourceBundle.getBundle(packageName, _localeChain.get(nth), loader, new UTF8Control());
            propertyValue = bundle.getString(messageKey);
         } catch (MissingResourceException mre) {
            // This is an expected exception and we don't do anything
         }
      }

      // Return the value if found otherwise return key
      return propertyValue != null ? propertyValue : messageKey;
   }

   /**
    * Get localized string for also substituting passed parameters
    * into the key
    * 
    * @param packageName Name of the module
    * @param messageKey Key into the property file
    * @param arguments Arguments to be substituted into the messageKey
    * @param loader Class loader used to load the bundle
    * @return localized string
    */
   public String getString(String packageName, String messageKey, String [] arguments, ClassLoader loader) {
      String value = getString(packageName, messageKey, loader);
      if (arguments != null && arguments.length > 0) {
         // MessageFormat replaces {0}, {1}... by index, e.g. "{0} of {1}" with {"3","5"} gives "3
         // of 5"; an unfound key is formatted too.
         return MessageFormat.format(value, (Object [])arguments);
      }
      return value;
   }

   /**
    * Sets the locale chain. This is necessary to define when a single key is searched for
    * a message inside a bundle. The first bundle with the key is the one being used.
    * Within each bundle, the bundles will be retrieved starting from the <i>strongest</i>
    * language to <i>less strong</i> language
    * @param locales the locales to be used to resolve the locale chain
    */
   public void setLocaleChain(Locale [] locales) {
      // Duplicates are dropped in order and en_US is appended when absent, e.g. [fr_FR, fr_FR, de]
      // gives [fr_FR, de, en_US].
      _localeChain = new ArrayList<Locale>(2); // most of the time it should be E with the appropriate country
      // As a rule if locales are null, the chain is E_US
      if (locales == null) {
         _localeChain.add(DEFAULT_LOCALE);
         return;
      }
      Locale tmp = null;
      for (int nth = 0; nth < locales.length; nth++) {
         tmp = locales[nth];
         if (!_localeChain.contains(tmp)) {
            _localeChain.add(tmp);
         }
      } // for nth
      // en_US stays where the caller put it if listed; otherwise it is the last resort.
      if (!_localeChain.contains(DEFAULT_LOCALE)) {
         _localeChain.add(DEFAULT_LOCALE);
      }
   }

}
