/*
 * Builds the plugin's top-level configuration, a name key and an optional icon, from the global
 * view extension elements held by the builder config. createModel first looks for an extension
 * whose extendedPoint child equals the navigator type. Only if none is found does it look for one
 * whose extendedPoint equals the global views type. The first match goes to
 * createPluginConfiguration. When neither exists the plugin id becomes the name key, so
 * createModel never returns null.
 */
package com.vmware.h5.sdk.plugin.migration.factory.impl;

import com.vmware.h5.sdk.plugin.migration.ExtensionType;
import com.vmware.h5.sdk.plugin.migration.factory.ModelFactory;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;
import com.vmware.h5.sdk.plugin.migration.utils.XmlUtils;
import com.vmware.vise.plugin.manifest.model.PluginConfig;
import com.vmware.vise.plugin.manifest.model.icon.SpriteSheetIconReference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.w3c.dom.Element;

/**
 * The factory implementation to create PluginConfig model based on TC manifest
 * model. workflow:
 * 
 * <pre>
 * 1. Check if navigator extension exist, if so create PluginConfig model based on it.
 * 2. If navigator extension doesn't exist, check if global view extension does exist. If so create PluginConfig model based on that.
 * 3. If both not exist, create default plugin config with default plugin name.
 * </pre>
 */
public class PluginConfigModelFactory implements
   ModelFactory<PluginConfig> {

   /**
    * {@inheritDoc}
    */
   @Override
   public PluginConfig createModel(
      final PluginBuilderConfig pluginBuilderConfig) {
      // null here means no matching extension has been found yet, and it drives the fallback chain
      // below.
      PluginConfig pluginConfig = null;

      // Get only global level view extension
      Map<String, List<Element>> globalViewExtensionsMap = pluginBuilderConfig
         .getGlobalViewExtensionsMap();

      // Copying into a LinkedHashMap keeps the source map's iteration order, so entries are
      // searched in the order the source map yields them.
      LinkedHashMap<String, List<Element>> globalExtensions = new LinkedHashMap<>(
         globalViewExtensionsMap);

      pluginConfig = createPluginConfigurationFromNavigatorExtension(
         globalExtensions, pluginBuilderConfig);

      // A global view extension is used only when no navigator extension exists in any entry, even
      // if the global view sits in an earlier entry.
      if (pluginConfig == null) {
         pluginConfig = createPluginConfigurationFromGlobalExtension(
            globalExtensions, pluginBuilderConfig);
      }

      return pluginConfig != null ? pluginConfig
         : createDefaultPluginConfig(pluginBuilderConfig);
   }

   /**
    * Reached only when neither extension type was found, so the result has a name key but no icon.
    */
   private PluginConfig createDefaultPluginConfig(
      final PluginBuilderConfig pluginBuilderConfig) {
      PluginConfig pluginConfig = new PluginConfig();

      // In manifest model the default name key would be the plugin id.
      pluginConfig.changeNameKey(pluginBuilderConfig.getPluginId());

      return pluginConfig;

   }

   private PluginConfig createPluginConfigurationFromNavigatorExtension(
      final LinkedHashMap<String, List<Element>> globalExtensions,
      final PluginBuilderConfig pluginBuilderConfig) {

      // Entries are scanned in order, and within each list the first element whose extendedPoint
      // text equals the navigator type wins. The search stops at the first entry that has such an
      // element.
      for (Map.Entry<String, List<Element>> entry : globalExtensions
         .entrySet()) {
         Optional<Element> optionalElement = entry.getValue()
            .stream().filter(e -> ExtensionType.NAVIGATOR.toString()
               .equals(XmlUtils.getChildElementNodeValue(e,
                  "extendedPoint")))
            .findFirst();

         if (optionalElement.isPresent()) {
            Element navigatorExtension = optionalElement.get();
            return createPluginConfiguration(pluginBuilderConfig,
               navigatorExtension, "title");
         }
      }

      // null tells createModel to try global view extensions next.
      return null;

   }

   private PluginConfig createPluginConfigurationFromGlobalExtension(
      final LinkedHashMap<String, List<Element>> globalExtensions,
      final PluginBuilderConfig pluginBuilderConfig) {

      for (Map.Entry<String, List<Element>> entry : globalExtensions
         .entrySet()) {
         Optional<Element> optionalElement = entry.getValue()
            .stream().filter(e -> ExtensionType.GLOBAL_VIEWS.toString()
               .equals(XmlUtils.getChildElementNodeValue(e,
                  "extendedPoint")))
            .findFirst();

         // Same search as the navigator method, but for the global views type. orElse(null) gives
         // null when this entry's list has no such element, and the loop then moves to the next
         // entry.
         Element globalViewExtension = optionalElement.orElse(null);

         if (globalViewExtension != null) {
            return createPluginConfiguration(pluginBuilderConfig,
               globalViewExtension, "title");
         }
      }

      return null;

   }

   /**
    * nameKey names the child under object whose text becomes the title; both callers pass "title".
    */
   private PluginConfig createPluginConfiguration(
      final PluginBuilderConfig pluginBuilderConfig,
      final Element extension, final String nameKey) {
      PluginConfig pluginConfig = new PluginConfig();

      // In TC manifest model the default name key would be the title
      String title = XmlUtils.getLastChildElementNodeValue(extension,
         "object", nameKey);

      // The raw title is not stored directly. It is passed to saveAndReturnLocaleKey with the
      // default bundle name and the resource definition, and the returned key becomes the name
      // key.
      pluginConfig
         .changeNameKey(PluginMigrationUtils.saveAndReturnLocaleKey(
            pluginBuilderConfig.getPluginDefaultBundleName(),
            pluginBuilderConfig.getResourceDefinition(), title));

      String iconReference = XmlUtils.getLastChildElementNodeValue(
         extension, "object", "icon");

      // An extension without an icon value leaves the config with no icon rather than an empty
      // reference.
      if (!PluginMigrationUtils.isStringEmpty(iconReference)) {
         SpriteSheetIconReference spriteSheetIconRef = new SpriteSheetIconReference();
         // As with the title, the raw icon reference is handed to saveAndReturnIconKey, and the
         // returned key is stored as the sprite sheet name.
         spriteSheetIconRef.name = PluginMigrationUtils
            .saveAndReturnIconKey(
               pluginBuilderConfig.getPluginDefaultBundleName(),
               pluginBuilderConfig.getResourceDefinition(),
               iconReference);
   
         pluginConfig.changeIcon(spriteSheetIconRef);
      }

      return pluginConfig;
   }
}
