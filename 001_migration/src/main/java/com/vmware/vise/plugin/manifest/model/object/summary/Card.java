package com.vmware.vise.plugin.manifest.model.object.summary;

import com.vmware.vise.plugin.manifest.model.icon.SpriteSheetIconReference;
import com.vmware.vise.plugin.manifest.model.object.size.SpanSize;

/**
 * A card on the object's summary page.
 */
public class Card {

   private String titleKey;

   private SpriteSheetIconReference icon;

   private String uri;

   private SpanSize size;

   public void setTitleKey(final String titleKey) {
      this.titleKey = titleKey;
   }

   public void setIcon(final SpriteSheetIconReference icon) {
      this.icon = icon;
   }

   public void changeUri(final String uri) {
      this.uri = uri;
   }

   public void changeSize(final SpanSize size) {
      this.size = size;
   }
}
