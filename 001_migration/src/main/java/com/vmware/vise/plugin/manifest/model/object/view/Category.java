package com.vmware.vise.plugin.manifest.model.object.view;

/**
 * The plugin's views under one category (Configure or Monitor) of an object.
 */
public class Category {

   private ObjectView[] views;

   public ObjectView[] getStandardViews() {
      return views;
   }

   public void setViews(final ObjectView[] views) {
      this.views = views;
   }
}
