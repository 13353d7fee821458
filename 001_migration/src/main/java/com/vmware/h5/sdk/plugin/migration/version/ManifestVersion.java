package com.vmware.h5.sdk.plugin.migration.version;

/**
 * The plugin manifest versions the converter can write.
 */
public enum ManifestVersion {

   VERSION_1_0_0("1.0.0");

   private final String version;

   ManifestVersion(final String version) {
      this.version = version;
   }

   public String getVersion() {
      return version;
   }
}
