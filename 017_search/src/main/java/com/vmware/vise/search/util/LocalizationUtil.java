package com.vmware.vise.search.util;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Convenience class for retrieving localized strings for Search.
 *
 */
public class LocalizationUtil {

   /**
    * The bundle is looked up through this class's loader, so it must be visible to that loader.
    */
   private static final String RESOURCE_BUNDLE_NAME = "SearchInternal";

   /**
    *
    * Get a localized string by name
    *
    * @param name - name of the localized string to retrieve
    * @return locale resolved string
    */
   public static String getLocalizedString(String name) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, name,
                                       LocalizationUtil.class.getClassLoader());
   }

   /**
    * Resolve the localized text in the resource bundle
    * for the default locale using the provided bundle name
    * and embed arguments.
    *
    * @param name the key of the text to resolve
    * @param args arguments that get embedded in resolved localized text.
    * @return the resolved text
    */
   public static String getLocalizedString(String name, String... args) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, name, args,
                                       LocalizationUtil.class.getClassLoader());
   }
}
