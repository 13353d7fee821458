package com.vmware.vise.plugin.manifest.model.home;

/**
 * The global (home) scope of the plugin.
 */
public class HomeScope {

   public HomeView view;
}
