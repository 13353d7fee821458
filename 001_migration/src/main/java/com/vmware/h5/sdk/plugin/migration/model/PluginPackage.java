package com.vmware.h5.sdk.plugin.migration.model;

/**
 * The values read from plugin-package.xml.
 */
public class PluginPackage {

   private String pluginPackageName;
   private String vsphereClientVersion;

   public void setPluginPackageName(String pluginPackageName) {
      this.pluginPackageName = pluginPackageName;
   }

   public void setVsphereClientVersion(String vsphereClientVersion) {
      this.vsphereClientVersion = vsphereClientVersion;
   }
}
