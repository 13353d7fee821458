package com.vmware.h5.sdk.plugin.migration.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The plugin's locale resources and css, and the locale and icon keys that the converted manifest
 * uses (in the order they were first used).
 */
public class ResourceDefinition {

   private String localeResourceFolderName;
   private String baseLocaleResourceFileName;
   private String pluginCssResourceName;
   private final Set<String> localeDefinitionPropertyKeys = new LinkedHashSet<>();
   private final Set<String> iconDefinitionPropertyKeys = new LinkedHashSet<>();

   public String getLocaleResourceFolderName() {
      return localeResourceFolderName;
   }

   public void setLocaleResourceFolderName(String localeResourceFolderName) {
      this.localeResourceFolderName = localeResourceFolderName;
   }

   public String getBaseLocaleResourceFileName() {
      return baseLocaleResourceFileName;
   }

   public void setBaseLocaleResourceFileName(String baseLocaleResourceFileName) {
      this.baseLocaleResourceFileName = baseLocaleResourceFileName;
   }

   public void setPluginCssResourceName(String pluginCssResourceName) {
      this.pluginCssResourceName = pluginCssResourceName;
   }

   public Set<String> getLocaleDefinitionPropertyKeys() {
      return localeDefinitionPropertyKeys;
   }

   public Set<String> getIconDefinitionPropertyKeys() {
      return iconDefinitionPropertyKeys;
   }
}
