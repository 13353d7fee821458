package com.vmware.vise.plugin.manifest.model.icon;

/**
 * The position of one icon in a sprite sheet, in pixels.
 */
public class SpriteSheetIconDefinition {

   public int x;

   public int y;

   public int getX() {
      return x;
   }

   public int getY() {
      return y;
   }
}
