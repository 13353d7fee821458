package com.vmware.vise.util.i18n;

/**
 * Helpers for locale names such as <code>de_DE</code>.
 */
public final class LocalizationUtil {

   private LocalizationUtil() {
   }

   /**
    * Picks the supported locale that suits the requested one: the same
    * locale, else one of the same language (de_DE for de_AT, de for de_DE),
    * else the default. '-' and '_' are treated alike and case is ignored.
    *
    * @return the supported locale as listed, or the default locale
    */
   public static String selectSuitableSupportedLocale(String requestedLocale,
         String[] supportedLocales, String defaultLocale) {
      if (requestedLocale == null || supportedLocales == null) {
         return defaultLocale;
      }
      String requested = normalize(requestedLocale);
      String language = language(requested);
      String sameLanguage = null;
      for (String supported : supportedLocales) {
         if (supported == null) {
            continue;
         }
         String candidate = normalize(supported);
         if (candidate.equals(requested)) {
            return supported;
         }
         if (sameLanguage == null && language(candidate).equals(language)) {
            sameLanguage = supported;
         }
      }
      return sameLanguage != null ? sameLanguage : defaultLocale;
   }

   private static String normalize(String locale) {
      return locale.trim().replace('-', '_').toLowerCase();
   }

   private static String language(String normalizedLocale) {
      int index = normalizedLocale.indexOf('_');
      return index < 0 ? normalizedLocale : normalizedLocale.substring(0, index);
   }
}
