/*
 * Builds the plugin manifest Definitions from a PluginBuilderConfig: localized strings read from
 * locale properties files, and an icon sprite sheet whose layout is computed here and whose light
 * and dark images are written through a ResourceDefinitionManager. createModel creates one manager
 * from the config's configuration and passes it to the locale step, then to the icon step. Each
 * step fills its own field of the shared Definitions and leaves that field unset when its input is
 * missing. Icons are stacked in one column 32 pixels apart, and one position map backs both the
 * default sheet and the "dark" override.
 */
package com.vmware.h5.sdk.plugin.migration.factory.impl;

import com.vmware.h5.sdk.plugin.migration.factory.ModelFactory;
import com.vmware.h5.sdk.plugin.migration.file.ResourceDefinitionManager;
import com.vmware.h5.sdk.plugin.migration.file.SpriteImageCreationException;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.model.ResourceDefinition;
import com.vmware.vise.plugin.manifest.model.Definitions;
import com.vmware.vise.plugin.manifest.model.i18n.LanguageTag;
import com.vmware.vise.plugin.manifest.model.i18n.LocalizationData;
import com.vmware.vise.plugin.manifest.model.icon.CompositeIconSpriteSheet;
import com.vmware.vise.plugin.manifest.model.icon.SpriteSheetIconDefinition;
import com.vmware.vise.plugin.manifest.model.icon.ThemeOverridesIconSpriteSheet;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Implementation of ModelFactory for Definitions.
 */
public class DefinitionsModelFactory implements ModelFactory<Definitions> {

   /**
    * {@inheritDoc}
    */
   @Override
   public Definitions createModel(final PluginBuilderConfig pluginBuilderConfig) {

      final Definitions definitions = new Definitions();

      // One manager serves both steps: the locale step reads properties through it, and the icon
      // step builds and writes sprite images with it.
      final ResourceDefinitionManager resourceDefinitionManager =
            new ResourceDefinitionManager(
                  pluginBuilderConfig.getConfiguration());

      setLocaleDefinitions(definitions, pluginBuilderConfig,
            resourceDefinitionManager);

      setIconDefinitions(definitions, pluginBuilderConfig,
            resourceDefinitionManager);

      return definitions;

   }

   /**
    * Method to load locale resource from the provided locale resource path and
    * create locale definitions.
    *
    * @param definitions
    *           Definitions object to populate
    * @param pluginBuilderConfig
    *           PluginBuilderConfig object
    * @param resourceDefinitionManager
    *           ResourceDefinitionManager object
    */
   private void setLocaleDefinitions(final Definitions definitions,
         final PluginBuilderConfig pluginBuilderConfig,
         final ResourceDefinitionManager resourceDefinitionManager) {

      final LocalizationData localizationData = new LocalizationData();

      final Map<String, Map<String, String>> definitionsMap = new HashMap<>();

      final ResourceDefinition resourceDefinition =
            pluginBuilderConfig.getResourceDefinition();

      final String resourceFolderName =
            resourceDefinition.getLocaleResourceFolderName();
      final String resourceFileName =
            resourceDefinition.getBaseLocaleResourceFileName();

      // Locale data is produced only when both the folder name and the base file name are set;
      // otherwise definitions.localizationData is left as it was.
      if (resourceFolderName != null && resourceFileName != null) {

         final Map<String, Properties> localePropertiesMap =
               resourceDefinitionManager.getLocalePropertiesMap(
                     resourceFolderName, resourceFileName);

         // Each key of the map returned by the manager is treated as a locale string and becomes a
         // supported locale.
         final Set<String> localeSet = localePropertiesMap.keySet();

         localizationData
               .changeSupportedLocales(localeSet.toArray(new String[localeSet
                     .size()]));

         // For every property key this builds a map from locale string to that key's value in the
         // locale's properties, and stores it under the key in definitionsMap.
         for (final String key : resourceDefinition
               .getLocaleDefinitionPropertyKeys()) {

            final Map<String, String> languageToValue = new HashMap<>();

            for (final String locale : localizationData.getSupportedLocales()) {

               // Locales that match no LanguageTag are skipped, so they stay among the supported
               // locales but get no value in any definition map.
               final String languageTag = getLanguageLocaleString(locale);
               if (languageTag != null) {
                  // A key that is missing from a locale's properties is stored as an empty string
                  // by getPropertyValue rather than left out.
                  languageToValue.put(languageTag,
                        getPropertyValue(key, localePropertiesMap.get(locale)));
               }
            }
            definitionsMap.put(key, languageToValue);
         }

         localizationData.definitions = definitionsMap;

         definitions.localizationData = localizationData;
      }
   }

   /**
    * Method to get corresponding language locale string from LanguageTag enum.
    *
    * @param language
    *           locale string of language
    *
    * @return String corresponding language locale string
    */
   private String getLanguageLocaleString(final String language) {
      // The matching tag's locale string equals the input, so this acts as a membership check
      // against LanguageTag: a known locale comes back unchanged and an unknown one yields null.
      for (LanguageTag tag : LanguageTag.values()) {
         if (tag.getLocaleString().equals(language)) {
            return tag.getLocaleString();
         }
      }
      return null;
   }

   /**
    * Method to create icon definitions from the resource definition keys and
    * build the sprite sheets.
    *
    * @param definitions Definitions object to populate
    * @param pluginBuilderConfig PluginBuilderConfig object
    * @param resourceDefinitionManager ResourceDefinitionManager object
    */
   private void setIconDefinitions(final Definitions definitions,
         final PluginBuilderConfig pluginBuilderConfig,
         final ResourceDefinitionManager resourceDefinitionManager) {

      // The same map instance is passed to both sprite sheets, so positions added later in the
      // loop appear in both the default sheet and the dark override.
      final Map<String, SpriteSheetIconDefinition> iconDefinitionMap =
            new HashMap<>();

      final CompositeIconSpriteSheet iconSpriteSheet =
            new CompositeIconSpriteSheet(iconDefinitionMap);

      final Map<String, ThemeOverridesIconSpriteSheet> themeOverridesIconSpriteSheetMap =
            new HashMap<>();

      final ThemeOverridesIconSpriteSheet themeOverridesIconSpriteSheet =
            new ThemeOverridesIconSpriteSheet(iconDefinitionMap);

      themeOverridesIconSpriteSheetMap.put("dark", themeOverridesIconSpriteSheet);

      iconSpriteSheet.themeOverrides = themeOverridesIconSpriteSheetMap;

      final ResourceDefinition resourceDefinition =
            pluginBuilderConfig.getResourceDefinition();

      final Set<String> iconDefinitionPropertyKeys =
            resourceDefinition.getIconDefinitionPropertyKeys();

      // With no icon keys the method returns before definitions.iconSpriteSheet is set, so no
      // sprite sheet is declared and no images are built.
      if (iconDefinitionPropertyKeys.isEmpty()) {
         return;
      }

      // In the set's iteration order, the n-th icon gets x = 0 and y = 32·(n−1), so the third icon
      // gets y = 64; because y is a short, offsets stay in range for up to 1024 icons (last y =
      // 32736).
      short y = 0;

      for (final String iconName : iconDefinitionPropertyKeys) {

         final SpriteSheetIconDefinition spriteSheetIconDefinition =
               new SpriteSheetIconDefinition();

         spriteSheetIconDefinition.x = 0;
         spriteSheetIconDefinition.y = y;

         y += 32;

         iconDefinitionMap.put(iconName, spriteSheetIconDefinition);

      }

      // These fixed relative URIs name the same files that createSpriteImage writes below.
      iconSpriteSheet.uri = "assets/images/sprite-image-light.png";
      themeOverridesIconSpriteSheet.uri = "assets/images/sprite-image-dark.png";

      definitions.iconSpriteSheet = iconSpriteSheet;

      if (!iconDefinitionMap.isEmpty()) {
         try {
            // Each image is built from the shared position map with a placeholder image name, and
            // a null result means that file is not written.
            BufferedImage spriteImageLight = resourceDefinitionManager.buildSpriteImage(iconDefinitionMap,
                  "placeholder-light.png");

            BufferedImage spriteImageDark = resourceDefinitionManager.buildSpriteImage(iconDefinitionMap,
                  "placeholder-dark.png");


            if (spriteImageLight != null) {
               resourceDefinitionManager.createSpriteImage(spriteImageLight,
                     "sprite-image-light.png");
            }

            if (spriteImageDark != null) {
               resourceDefinitionManager.createSpriteImage(spriteImageDark,
                     "sprite-image-dark.png");
            }

         } catch (SpriteImageCreationException ex) {

            // A failure while building or writing either image is only printed, and the manifest
            // still refers to both sprite URIs.
            System.out.println(
                  "Sprite image creation exception: " + ex.getMessage());
         }
      }

   }

   private String getPropertyValue(String propertyName, Properties properties) {
      // properties comes from localePropertiesMap for a locale taken from that map's own key set.
      String property = properties.getProperty(propertyName);
      return property != null ? property : "";
   }

}
