package com.vmware.h5.sdk.plugin.migration.model;

/**
 * The values read from the plugin's MANIFEST.MF.
 */
public class Manifest {

   private String manifestVersion;
   private String webContextPath;

   public void setManifestVersion(String manifestVersion) {
      this.manifestVersion = manifestVersion;
   }

   public String getWebContextPath() {
      return webContextPath;
   }

   public void setWebContextPath(String webContextPath) {
      this.webContextPath = webContextPath;
   }
}
