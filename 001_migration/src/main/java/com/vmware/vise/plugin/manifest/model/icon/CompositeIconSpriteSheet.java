package com.vmware.vise.plugin.manifest.model.icon;

import java.util.Map;

/**
 * The default sprite sheet with its icon definitions, and the sheets that replace it per theme.
 */
public class CompositeIconSpriteSheet {

   public String uri;

   public Map<String, SpriteSheetIconDefinition> definitions;

   public Map<String, ThemeOverridesIconSpriteSheet> themeOverrides;

   public CompositeIconSpriteSheet(
         final Map<String, SpriteSheetIconDefinition> definitions) {
      this.definitions = definitions;
   }
}
