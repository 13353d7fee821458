package com.vmware.h5.sdk.plugin.migration.model;

import com.vmware.h5.sdk.plugin.migration.UnsupportedExtensionInfo;
import com.vmware.h5.sdk.plugin.migration.config.Configuration;
import com.vmware.vise.plugin.manifest.model.object.ObjectType;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Everything read from the plugin project that the model factories build the manifest from, and
 * the unsupported extensions found on the way.
 */
public class PluginBuilderConfig {

   private Configuration configuration;
   private Manifest manifest;
   private PluginPackage pluginPackage;
   private ResourceDefinition resourceDefinition;
   private String pluginId;
   private String pluginDefaultBundleName;
   private Map<String, List<Element>> globalViewExtensionsMap;
   private Map<ObjectType, List<Element>> objectTypeExtensionsMap;
   private Map<UnsupportedExtensionInfo, List<Element>> unsupportedExtensionsMap;
   private Map<UnsupportedExtensionInfo, List<Element>> unsupportedConditionsMap;

   public Configuration getConfiguration() {
      return configuration;
   }

   public void setConfiguration(Configuration configuration) {
      this.configuration = configuration;
   }

   public Manifest getManifest() {
      return manifest;
   }

   public void setManifest(Manifest manifest) {
      this.manifest = manifest;
   }

   public void setPluginPackage(PluginPackage pluginPackage) {
      this.pluginPackage = pluginPackage;
   }

   public ResourceDefinition getResourceDefinition() {
      return resourceDefinition;
   }

   public void setResourceDefinition(ResourceDefinition resourceDefinition) {
      this.resourceDefinition = resourceDefinition;
   }

   public String getPluginId() {
      return pluginId;
   }

   public void setPluginId(String pluginId) {
      this.pluginId = pluginId;
   }

   public String getPluginDefaultBundleName() {
      return pluginDefaultBundleName;
   }

   public void setPluginDefaultBundleName(String pluginDefaultBundleName) {
      this.pluginDefaultBundleName = pluginDefaultBundleName;
   }

   public Map<String, List<Element>> getGlobalViewExtensionsMap() {
      return globalViewExtensionsMap;
   }

   public void setGlobalViewExtensionsMap(Map<String, List<Element>> globalViewExtensionsMap) {
      this.globalViewExtensionsMap = globalViewExtensionsMap;
   }

   public Map<ObjectType, List<Element>> getObjectTypeExtensionsMap() {
      return objectTypeExtensionsMap;
   }

   public void setObjectTypeExtensionsMap(Map<ObjectType, List<Element>> objectTypeExtensionsMap) {
      this.objectTypeExtensionsMap = objectTypeExtensionsMap;
   }

   public Map<UnsupportedExtensionInfo, List<Element>> getUnsupportedExtensionsMap() {
      return unsupportedExtensionsMap;
   }

   public void setUnsupportedExtensionsMap(
         Map<UnsupportedExtensionInfo, List<Element>> unsupportedExtensionsMap) {
      this.unsupportedExtensionsMap = unsupportedExtensionsMap;
   }

   public Map<UnsupportedExtensionInfo, List<Element>> getUnsupportedConditionsMap() {
      return unsupportedConditionsMap;
   }

   public void setUnsupportedConditionsMap(
         Map<UnsupportedExtensionInfo, List<Element>> unsupportedConditionsMap) {
      this.unsupportedConditionsMap = unsupportedConditionsMap;
   }
}
