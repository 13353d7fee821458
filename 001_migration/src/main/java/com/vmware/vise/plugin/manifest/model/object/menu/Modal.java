package com.vmware.vise.plugin.manifest.model.object.menu;

import com.vmware.vise.plugin.manifest.model.object.size.PixelSize;

/**
 * Opens the plugin page at uri in a modal dialog.
 */
public class Modal implements ActionTrigger {

   private final String type = "modal";

   private String uri;

   private String titleKey;

   private String accessibilityTitleKey;

   private Boolean closable;

   private PixelSize size;

   public void changeUri(final String uri) {
      this.uri = uri;
   }

   public void changeTitleKey(final String titleKey) {
      this.titleKey = titleKey;
   }

   public void changeAccessibilityTitleKey(final String accessibilityTitleKey) {
      this.accessibilityTitleKey = accessibilityTitleKey;
   }

   public void changeClosable(final boolean closable) {
      this.closable = closable;
   }

   public void changeSize(final PixelSize size) {
      this.size = size;
   }
}
