package com.vmware.vise.util.i18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Creates {@link ResourceManager}s.
 */
public final class I18nFactory {

   private I18nFactory() {
   }

   /**
    * Creates a resource manager for the locale. Its locale chain goes from
    * the locale to the more general ones, e.g. de_DE, de; a null locale gives
    * the default chain.
    */
   public static ResourceManager newResourceManager(Locale locale) {
      if (locale == null) {
         return new ResourceManager(null);
      }
      List<Locale> chain = new ArrayList<Locale>(3);
      chain.add(locale);
      if (!locale.getVariant().isEmpty()) {
         chain.add(new Locale(locale.getLanguage(), locale.getCountry()));
      }
      if (!locale.getCountry().isEmpty()) {
         chain.add(new Locale(locale.getLanguage()));
      }
      return new ResourceManager(chain.toArray(new Locale[chain.size()]));
   }
}
