package com.vmware.vise.extensionfw;

/**
 * An event about plugin packages, dispatched to the {@link ExtensionListener}s.
 */
public class PluginPackageEvent {
   private final String _type;
   private final PluginPackageInfo[] _pluginPackageInfos;

   public PluginPackageEvent(String type, PluginPackageInfo[] pluginPackageInfos) {
      _type = type;
      _pluginPackageInfos = pluginPackageInfos;
   }

   /**
    * @return "pluginPackageDeployed" or "pluginPackageUndeployed".
    */
   public String getType() {
      return _type;
   }

   public PluginPackageInfo[] getPluginPackageInfos() {
      return _pluginPackageInfos;
   }
}
