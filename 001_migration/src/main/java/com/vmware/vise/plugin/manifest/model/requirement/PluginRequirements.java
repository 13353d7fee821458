package com.vmware.vise.plugin.manifest.model.requirement;

/**
 * What the plugin needs from the client.
 */
public class PluginRequirements {

   public String pluginApiVersion;
}
