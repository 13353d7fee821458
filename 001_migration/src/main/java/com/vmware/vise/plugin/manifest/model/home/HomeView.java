package com.vmware.vise.plugin.manifest.model.home;

/**
 * The single global view of the plugin.
 */
public class HomeView {

   private String navigationId;

   private boolean navigationVisible;

   private String uri;

   public void setNavigationId(final String navigationId) {
      this.navigationId = navigationId;
   }

   public void setNavigationVisible(final boolean navigationVisible) {
      this.navigationVisible = navigationVisible;
   }

   public void setUri(final String uri) {
      this.uri = uri;
   }
}
