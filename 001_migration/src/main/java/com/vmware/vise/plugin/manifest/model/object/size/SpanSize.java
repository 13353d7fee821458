package com.vmware.vise.plugin.manifest.model.object.size;

/**
 * A size in grid cells of the summary page.
 */
public class SpanSize {

   private Integer width;

   private Integer height;

   public void changeWidth(final int width) {
      this.width = width;
   }

   public void changeHeight(final int height) {
      this.height = height;
   }
}
