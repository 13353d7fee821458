package com.vmware.vise.plugin.manifest.model.object.menu;

/**
 * An entry of an object's menu; type tells the kind of entry.
 */
public abstract class MenuItem {

   protected final String type;

   protected MenuItem(final String type) {
      this.type = type;
   }
}
