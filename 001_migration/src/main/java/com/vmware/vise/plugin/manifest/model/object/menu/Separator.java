package com.vmware.vise.plugin.manifest.model.object.menu;

/**
 * A line between menu actions.
 */
public class Separator extends MenuItem {

   public Separator() {
      super("separator");
   }
}
