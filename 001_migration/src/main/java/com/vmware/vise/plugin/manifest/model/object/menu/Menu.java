package com.vmware.vise.plugin.manifest.model.object.menu;

/**
 * The menu entries of an object type, in order.
 */
public class Menu {

   public MenuItem[] actions;
}
