package com.vmware.vise.plugin.manifest.model.object.size;

/**
 * A size in pixels.
 */
public class PixelSize {

   private Integer width;

   private Integer height;

   public void changeWidth(final int width) {
      this.width = width;
   }

   public void changeHeight(final int height) {
      this.height = height;
   }
}
