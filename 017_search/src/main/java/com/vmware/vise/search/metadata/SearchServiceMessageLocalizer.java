package com.vmware.vise.search.metadata;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.MessageLocalizer;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.Locale;

/**
 * Default Message Localizer
 */
public class SearchServiceMessageLocalizer implements MessageLocalizer {
   private final ClassLoader _resourceClassLoader;
   private final String _resourceBundleName;

   /**
    * Constructor
    * @param resourceClassLoader
    *     class loader for the resources; this class's loader if null
    * @param resourceBundleName
    *     name of the resource bundle; the default bundle is used if null or empty
    */
   public SearchServiceMessageLocalizer(ClassLoader resourceClassLoader,
                                        String resourceBundleName) {
      // After this fallback the stored loader is never null.
      if (resourceClassLoader == null) {
         resourceClassLoader = this.getClass().getClassLoader();
      }
      this._resourceClassLoader = resourceClassLoader;
      this._resourceBundleName = resourceBundleName;
   }

   /**
    * Returns a localized message for the provided {@code key}.
    *
    * @param key
    *     the key of the message we want to get
    * @return
    *     The string value represented by the {@code key}. If either the keyed
    *     resource value or bundle does not exist, the {@code key} will be
    *     returned
    */
   /**
    * @return the locale of the messages: the one the resource bundles are read in
    */
   @Override
   public Locale getLocale() {
      return ResourceUtil.getLocale();
   }

   @Override
   public String getMessage(String key) {
      String result = null;

      // An empty bundle name is treated like a null one.
      if (StringUtil.isNullOrEmpty(_resourceBundleName)) {
         // use the default bundle
         result = MetadataUtil.getLocalizedString(key, _resourceClassLoader);
      } else {
         result = MetadataUtil.getLocalizedString(key, _resourceClassLoader,
               _resourceBundleName);
      }

      // A missing message yields the key itself, so callers get null only for a null key.
      if (result == null) {
         result = key;
      }

      return result;
   }

   /**
    * Same lookup as getMessage(String), with arguments. On fallback the key is returned as is,
    * with the arguments not applied.
    */
   @Override
   public String getMessage(String key, String[] arguments) {
      String result = null;

      if (StringUtil.isNullOrEmpty(_resourceBundleName)) {
         // use the default bundle
         result = MetadataUtil.getLocalizedString(key, arguments,
               _resourceClassLoader);
      } else {
         result = MetadataUtil.getLocalizedString(key, arguments,
               _resourceClassLoader, _resourceBundleName);
      }

      if (result == null) {
         result = key;
      }

      return result;
   }
}
