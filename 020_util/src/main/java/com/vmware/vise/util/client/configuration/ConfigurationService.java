package com.vmware.vise.util.client.configuration;

import java.util.Map;

/**
 * Interface for the Configuration service. Facilitates looking up
 * properties from a properties file relative to where the application is
 * running (server, virtual directory, or client machine). It allows looking up
 * properties that vary from one deployment (test server to production server)
 * to the other so that they don't need to be hard coded into the application
 * code and conditionally included in the binary through a compile configuration
 * property.
 */
public interface ConfigurationService
{
   /**
    * Gets the property value if found in the properties file, otherwise will
    * return null.
    *
    * @param property
    * @returns the property value if found.
    * @returns null if property is not found or null, or not found.
    */
   String getProperty(String property);

   /**
    * @return all properties: the defaults overridden by the file's values
    */
   Map<Object, Object> getAllProperties();

   /**
    * @return the configuration and the state of all features
    */
   ConfigurationPayload getConfiguration();

   /**
    * Adds a property to the properties file.
    */
   void addProperty(String propertyName, String propertyValue);
}
