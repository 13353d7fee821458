package com.vmware.vise.vim;

import com.vmware.vise.util.i18n.ResourceUtil;

/***
 * Util class, encapsulating shared methods and properties for {@link com.vmware.vise.vim} api
 */
public class VimServicesUtil {

   /**
    * Line feed constant
    */
   public static final String LF = "\n";
   private static final String RESOURCE_BUNDLE_NAME = "VimServices";

   /**
    * Returns the localized string that corresponds to the given key
    */
   public static String getLocalizedString(String key, String... args) {
      // Looks up the key in the "VimServices" bundle through this class's loader, so the bundle
      // must be visible to that loader. args fill the message placeholders.
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, args,
            VimServicesUtil.class.getClassLoader());
   }
}
