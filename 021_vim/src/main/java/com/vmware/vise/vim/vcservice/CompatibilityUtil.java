package com.vmware.vise.vim.vcservice;

import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.Version;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the server versions this client supports from the metadata of its own plugin package.
 */
class CompatibilityUtil {
   private static final Log _logger = LogFactory.getLog(CompatibilityUtil.class);

   /**
    * Metadata key of the client package under which the supported server
    * versions are listed, separated by {@link #SUPPORTED_VERSION_DELIMITER}
    */
   private static final String SUPPORTED_SERVER_VERSIONS_KEY = "supportedServerVersions";

   /**
    * The package ID of our client
    */
   private static final String CLIENT_PACKAGE_ID = "com.vmware.vsphere.client";

   /**
    * Plugin package version delimiter
    */
   private static final String SUPPORTED_VERSION_DELIMITER = ",";


   /**
    * Gets the PluginPackageInfo of our client from the ExtensionManager
    *
    * @param extensionService the extension service
    */
   static PluginPackageInfo getPluginPackageInfo(ExtensionService extensionService) {
      // Find the package by id.
      try {
         // Any exception from the extension service is logged and treated like an absent package.
         // Callers then get null instead of an exception.
         PluginPackageInfo[] pluginPackageInfos = extensionService.getPluginPackageInfos();
         for (PluginPackageInfo pluginPackageInfo : pluginPackageInfos) {
            // Exact id match; the first matching package wins.
            if (pluginPackageInfo.getId().equals(CLIENT_PACKAGE_ID)) {
               return pluginPackageInfo;
            }
         }
      } catch (Exception ex) {
         _logger.error("Error when fetching plugin packages", ex);
      }
      return null;
   }

   /**
    * Gets supported VC versions.
    *
    * @param packageInfo package info from ExtensionService
    */
   static String[] getSupportedServerVersions(PluginPackageInfo packageInfo) {
      // Null means no usable version list. This covers a missing package, a missing key, and a
      // null or empty value.
      if (packageInfo == null) {
         return null;
      }
      Map<?, ?> metadata = packageInfo.getMetadata();
      if (metadata != null && metadata.containsKey(SUPPORTED_SERVER_VERSIONS_KEY)) {
         // The metadata value must be a String; any other type makes this cast throw
         // ClassCastException.
         String supportedServerVersionsStr = (String) metadata.get(SUPPORTED_SERVER_VERSIONS_KEY);
         if (StringUtil.isNullOrEmpty(supportedServerVersionsStr)) {
            return null;
         }
         String[] supportedServerVersions =
            supportedServerVersionsStr.split(SUPPORTED_VERSION_DELIMITER);
         return supportedServerVersions;
      }
      return null;
   }

   /**
    * Checks to see if a specific targetVersion is contained in supportedVersions
    *
    * @param supportedVersions an array of version strings
    * @param targetVersion the version string to check for in the array
    * @return true if the targetVersion matches any of the supportedVersions, false otherwise
    *
    * @deprecated Use {@link com.vmware.vise.util.Version#isSupportedVersion(String[], String)} directly
    */
   @Deprecated
   static boolean isSupportedVersion(String[] supportedVersions, String targetVersion) {
      return Version.isSupportedVersion(supportedVersions, targetVersion);
   }
}
