/*
 * Supplies the path of the client properties file in the application data folder, creating that
 * file from a bundled template the first time it is found missing. Default properties are loaded
 * once from a classpath resource and cached, and each call returns a fresh copy, so callers can
 * change what they get without touching the cache.
 */
package com.vmware.vise.vim.configuration;

import com.vmware.vise.util.FileUtil;
import com.vmware.vise.util.client.configuration.ConfigurationLocator;
import com.vmware.vise.vim.commons.MixedUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the ConfigurationLocator interface
 */
public class ConfigurationLocatorImpl implements ConfigurationLocator {
   private static final Log _logger = LogFactory
         .getLog(ConfigurationLocatorImpl.class);

   private static final String FILE_SEPARATOR = MixedUtil.FILE_SEPARATOR;
   private static final String FILE_NAME = "pscclient.properties";

   /**
    * Classpath resource holding the default properties.
    */
   private static final String DEFAULT_PROPERTIES = "default.properties";
   private static final String WEB_PROPERTIES_TPL = "webclient.properties.tpl";

   private String _configFile = MixedUtil.CLIENT_APP_DATA_FOLDER
         + FILE_SEPARATOR + FILE_NAME;
   private Properties _defaultProps;

   public String getConfigFilePath() {
      // The path is returned even when the template is absent or copying fails, so callers must
      // still cope with a missing file.
      File webConfig = new File(_configFile);
      if (!webConfig.isFile()) {
         // the configuration file is missing, create it from the template
         createWebclientPropertiesFile(webConfig);
      }

      return _configFile;
   }

   public Properties getDefaultProperties() {
      // When the resource is not found, null is returned and nothing is cached, so the next call
      // tries again.
      if (_defaultProps == null) {
         InputStream is = null;
         try {
            is = this.getClass().getClassLoader()
                  .getResourceAsStream(DEFAULT_PROPERTIES);
            if (is == null) {
               return null;
            }
            _defaultProps = new Properties();
            _defaultProps.load(is);
         } catch (Exception e) {
            _logger.debug("Default properties loading failed", e);
         } finally {
            if (is != null) {
               try {
                  is.close();
               } catch (Exception x) {
               }
            }
         }
      }
      return copyProperties(_defaultProps);
   }

   /**
    * Builds a flat copy from each name in propertyNames and its value from get; the copy has no
    * defaults table.
    */
   public static Properties copyProperties(final Properties props) {
      Properties result = new Properties();
      Enumeration keyEnum = props.propertyNames();
      while (keyEnum.hasMoreElements()) {
         Object key = keyEnum.nextElement();
         result.put(key, props.get(key));
      }
      return result;
   }

   /**
    * Creates the configuration file from the bundled template.
    *
    * @param webConfigFile the file to create
    */
   private void createWebclientPropertiesFile(File webConfigFile) {
      InputStream tpl = null;
      try {
         tpl = this.getClass().getClassLoader()
               .getResourceAsStream(WEB_PROPERTIES_TPL);
         // A missing template writes nothing and logs nothing.
         if (tpl != null) {
            FileUtil.writeFile(tpl, webConfigFile);
         }
      } catch (Exception e) {
         String msg =
               "Not able to create the webclient.properties file. "
                     + e.getLocalizedMessage();
         _logger.error(msg);
      } finally {
         if (tpl != null) {
            try {
               tpl.close();
            } catch (Exception x) {
            }
         }
      }
   }
}
