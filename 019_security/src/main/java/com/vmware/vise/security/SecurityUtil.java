package com.vmware.vise.security;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Messages of the security layer, from the resource bundle "security".
 */
public final class SecurityUtil {
   private static final String RESOURCE_BUNDLE = "security";

   private SecurityUtil() {
   }

   /**
    * @return the message of the key in the locale of the current request
    */
   public static String getLocalizedString(String key) {
      return ResourceUtil.getString(RESOURCE_BUNDLE, key, SecurityUtil.class.getClassLoader());
   }
}
