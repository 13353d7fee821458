package com.vmware.vise.metadata;

import com.vmware.vise.util.i18n.MessageLocalizer;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.Locale;

/**
 * Reads messages from one resource bundle through a fixed class loader. The locale comes from
 * ResourceUtil and is not set per instance.
 */
public class ResourceUtilMessageLocalizer implements MessageLocalizer {

   public static final String DEFAULT_RESOURCE_BUNDLE_DIR = "META-INF/ds";
   public static final String DEFAULT_RESOURCE_BUNDLE_BASENAME = DEFAULT_RESOURCE_BUNDLE_DIR
         + "/" + "resource-info-messages";

   private final ClassLoader _classLoader;
   private final String _resourceBundleBasename;

   /**
    * @param classLoader
    *           the {@link ClassLoader} used by the associated
    *           {@link ResourceUtil}
    */
   public ResourceUtilMessageLocalizer(ClassLoader classLoader) {
      this(classLoader, null);
   }

   /**
    * @param classLoader
    *           the {@link ClassLoader} used by the associated
    *           {@link ResourceUtil}
    * @param resourceBundleBasename
    *           the base name of the resource bundle from which the messages
    *           will be retrieved
    */
   public ResourceUtilMessageLocalizer(ClassLoader classLoader,
         String resourceBundleBasename) {
      // Required because every lookup passes it to ResourceUtil.
      if (classLoader == null) {
         throw new IllegalArgumentException(
               "The classLoader should not be null.");
      }

      this._classLoader = classLoader;

      // A null base name falls back to "META-INF/ds/resource-info-messages".
      if (resourceBundleBasename != null) {
         this._resourceBundleBasename = resourceBundleBasename;
      } else {
         this._resourceBundleBasename = DEFAULT_RESOURCE_BUNDLE_BASENAME;
      }
   }

   @Override
   public Locale getLocale() {
      return ResourceUtil.getLocale();
   }

   @Override
   public String getMessage(String key) {
      return ResourceUtil.getString(_resourceBundleBasename, key, _classLoader);
   }

   @Override
   public String getMessage(String key, String[] args) {
      return ResourceUtil.
            getString(_resourceBundleBasename, key, args, _classLoader);
   }

}
