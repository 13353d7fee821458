package com.vmware.vise.plugin.manifest.model.object.view;

/**
 * A view in an object's Configure or Monitor category.
 */
public class ObjectView {

   private String navigationId;

   private String labelKey;

   private String uri;

   public void setNavigationId(final String navigationId) {
      this.navigationId = navigationId;
   }

   public void setLabelKey(final String labelKey) {
      this.labelKey = labelKey;
   }

   public void setUri(final String uri) {
      this.uri = uri;
   }
}
