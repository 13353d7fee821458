package com.vmware.vise.util.client.configuration;

import java.io.File;
import java.util.Properties;

/**
 * Interface for the Configuration Locator service.
 * Applications that need to specify the location of their
 * properties file should implement this interface.
 * The ConfigurationServiceImpl will use the specified file location
 * to look for application environment properties.
 */
public interface ConfigurationLocator
{
   /**
    * Gets the default properties for this configuration. These
    * will be used when searching for keys that are not in the file
    * located by getConfigFilePath().
    * @return the default property values
    */
   Properties getDefaultProperties();

   /**
    * Gets the path to a properties file describing the environment
    * used by the application (including the server).
    * @return the absolute path of the configuration file.
    * @returns null if no file is located.
    */
   String getConfigFilePath();

   /**
    * Gets the folder holding the configuration file and the application data.
    * @return the absolute path of the folder; by default the folder of
    *    getConfigFilePath().
    */
   default String getConfigFolder() {
      return new File(getConfigFilePath()).getParent();
   }
}
