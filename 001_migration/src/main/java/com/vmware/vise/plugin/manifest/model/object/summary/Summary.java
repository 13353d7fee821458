package com.vmware.vise.plugin.manifest.model.object.summary;

/**
 * The plugin's part of an object's summary page.
 */
public class Summary {

   private Card card;

   public void setCard(final Card card) {
      this.card = card;
   }
}
