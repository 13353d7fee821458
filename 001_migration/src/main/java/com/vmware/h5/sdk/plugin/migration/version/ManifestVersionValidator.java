package com.vmware.h5.sdk.plugin.migration.version;

/**
 * Checks a target sdk version against the supported manifest versions.
 */
public class ManifestVersionValidator {

   /**
    * @return true when a ManifestVersion has exactly this version.
    */
   public static boolean validate(final String version) {
      for (ManifestVersion manifestVersion : ManifestVersion.values()) {
         if (manifestVersion.getVersion().equals(version)) {
            return true;
         }
      }
      return false;
   }
}
