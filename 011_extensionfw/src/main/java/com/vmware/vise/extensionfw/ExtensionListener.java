package com.vmware.vise.extensionfw;

/**
 * A service that is told about plugin packages being deployed and undeployed. Listeners are
 * looked up in the service registry under this interface name.
 */
public interface ExtensionListener {

   /**
    * Handles a plugin package event.
    *
    * @param event the event: "pluginPackageDeployed" or "pluginPackageUndeployed" with the
    *              packages concerned.
    */
   void handleEvent(PluginPackageEvent event) throws Exception;
}
