/*
 * Looks up localized strings in the "PscServices" resource bundle and formats them with
 * String.format. getLocalizedString builds a locale chain of the requested locale followed by
 * en_US. getString walks that chain against a static bundle cache keyed by locale, which all
 * callers share. A missing bundle is loaded through a callable that reads it with UTF8Control. If
 * no bundle has the key, the key itself is returned unformatted.
 */
package com.vmware.psc.util.i18n;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.vise.util.i18n.UTF8Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceUtil {
   private static final String RESOURCE_BUNDLE_NAME = "PscServices";

   private static final Log _logger = LogFactory.getLog(ResourceUtil.class);

   private static final Locale DEFAULT_LOCALE = new Locale("en", "US");

   private static final List<Locale> DEFAULT_LOCALE_CHAIN =
         Collections.singletonList(DEFAULT_LOCALE);

   private static final ClassLoader DEFAULT_CLASS_LOADER =
         ResourceUtil.class.getClassLoader();

   /**
    * Unbounded cache shared across threads. When a load throws, Guava caches nothing, so later
    * lookups for that locale retry the load.
    */
   private static final Cache<Locale, ResourceBundle> BUNDLE_BY_LOCALE =
         CacheBuilder.newBuilder().build();

   @Nullable
   public static String getLocalizedString(
         @Nullable String id, @Nullable Locale locale, @Nullable Object... args) {
      if (id == null || id.isEmpty()) {
         return null;
      }
      List<Locale> localeChain = getLocaleChain(locale);
      String value = getString(id, localeChain);

      // getString returns the id itself when no bundle holds it, so formatting is skipped. For
      // example, an unknown "a.b" returns "a.b" even when args are given.
      if (value == null || id.equals(value)) {
         return value;
      }
       return String.format(value, args);
   }

   private static List<Locale> getLocaleChain(@Nullable Locale locale) {
      // A null locale is tolerated and falls back to the default chain.
      if (locale == null || DEFAULT_LOCALE.equals(locale)) {
         return DEFAULT_LOCALE_CHAIN;
      }
      // For example, fr_FR yields [fr_FR, en_US], so en_US serves any key that fr_FR lacks.
      List<Locale> localeChain = new ArrayList<Locale>(2);
      localeChain.add(locale);
      localeChain.add(DEFAULT_LOCALE);
      return localeChain;
   }

   private static String getString(@Nonnull String id, @Nonnull List<Locale> localeChain) {
      assert (id != null);
      assert (localeChain != null);
      String value = null;
      // The loop stops at the first locale whose bundle contains the id, so the requested locale
      // wins over the default.
      for (int i = 0, numLocas = localeChain.size(); i < numLocas && value == null; i++) {
         Locale locale = localeChain.get(i);
         ResourceBundle bundle = BUNDLE_BY_LOCALE.getIfPresent(locale);
         if (bundle == null) {
            try {
               bundle = BUNDLE_BY_LOCALE.get(
                     locale, getNewResourceBundleCallable(locale));
            } catch (ExecutionException e) {
               // After a load failure the bundle stays null, so this locale is skipped and the
               // next one in the chain is tried.
               _logger.error(
                  "Unable to load resource bundle for locale: " + locale, e.getCause());
            }
         }
         if (bundle != null && bundle.containsKey(id)) {
            value = bundle.getString(id);
         }
      }
      return (value == null) ? id : value;
   }

   private static Callable<ResourceBundle> getNewResourceBundleCallable(
         final Locale locale) {
      return new Callable<ResourceBundle>() {

         @Override
         public ResourceBundle call() throws Exception {
            UTF8Control control = new UTF8Control();
            return ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME, locale,
                  DEFAULT_CLASS_LOADER, control);
         }

      };
   }

}
