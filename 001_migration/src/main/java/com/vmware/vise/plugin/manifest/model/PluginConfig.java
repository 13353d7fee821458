package com.vmware.vise.plugin.manifest.model;

import com.vmware.vise.plugin.manifest.model.icon.SpriteSheetIconReference;

/**
 * The plugin's name key and icon.
 */
public class PluginConfig {

   private String nameKey;

   private SpriteSheetIconReference icon;

   public void changeNameKey(final String nameKey) {
      this.nameKey = nameKey;
   }

   public void changeIcon(final SpriteSheetIconReference icon) {
      this.icon = icon;
   }
}
