package com.vmware.vise.extensionfw.impl;

import java.io.File;

/**
 * Loads the plugins that are deployed as web applications of the JEE container.
 */
public interface JeePluginLoader {

   /**
    * @return the folder of the container from which web applications are deployed.
    */
   File getWebAppsDir();

   /**
    * Loads the plugins that became ready since the last load.
    */
   void startPluginLoaderTask();

   /**
    * Called when the web archive of a plugin was undeployed.
    *
    * @param archiveName the file name of the archive in the web applications folder.
    */
   void pluginUndeployed(String archiveName);
}
