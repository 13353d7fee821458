package com.vmware.vise.plugin.manifest.model.icon;

import java.util.Map;

/**
 * The sprite sheet image of one theme; the icons stand where the definitions place them.
 */
public class ThemeOverridesIconSpriteSheet {

   public String uri;

   public Map<String, SpriteSheetIconDefinition> definitions;

   public ThemeOverridesIconSpriteSheet(
         final Map<String, SpriteSheetIconDefinition> definitions) {
      this.definitions = definitions;
   }
}
