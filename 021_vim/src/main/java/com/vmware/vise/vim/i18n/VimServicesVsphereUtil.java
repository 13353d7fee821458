/*
 * Looks up localized messages by key in the VimServicesVsphere bundle, loaded through this class's
 * class loader, and wraps them into plain Exceptions whose cause is the original exception.
 */
package com.vmware.vise.vim.i18n;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Hosts the localized strings of the VimServicesVsphere resource bundle
 */
public class VimServicesVsphereUtil
{
   private static final String RESOURCE_BUNDLE_NAME = "VimServicesVsphere";

   public static String getLocalizedString(String key)
   {
      return ResourceUtil.getString(
            RESOURCE_BUNDLE_NAME,
            key,
            VimServicesVsphereUtil.class.getClassLoader());
   }

   public static Exception buildError(String key, Exception exception)
   {
      String errorMessage = getLocalizedString(key);
      return new Exception(errorMessage, exception);
   }
}
