package com.vmware.vise.util.client.configuration;

import com.vmware.vise.util.FileUtil;
import com.vmware.vise.util.common.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Determines the path to the configuration file and the config data folder.
 */
public class ConfigurationLocatorImpl implements ConfigurationLocator {

   private static final Log _logger = LogFactory.getLog(ConfigurationLocatorImpl.class);
   private static final String FILE_SEPARATOR = Environment.fileSeparator();

   private static final String FILE_NAME = "webclient.properties";
   private static final String DEFAULT_PROPERTIES = "default.properties";

   private static final String WEB_PROPERTIES_TPL = "webclient.properties.tpl";
   /**
    * The leading CRLF puts the setting on its own line even when the template lacks a trailing
    * newline.
    */
   private static final String SET_DS_VIMVMODL_VERSION_PUBLIC =
         "\r\ndataservice.vmodl.version=public";

   /**
    * Resolved once, when the object is constructed.
    */
   private String _configFile = Environment.clientAppDataFolder()
         + FILE_SEPARATOR + FILE_NAME;

   private Properties _defaultProps;

   /**
    * When true, only a file newly created from the template gets the vmodl setting appended. An
    * existing file is never changed.
    */
   private boolean _initDSVmodlVersion = false;

   public ConfigurationLocatorImpl(boolean dsVmodlVersion) {
      _initDSVmodlVersion = dsVmodlVersion;
   }

   /**
    * Determines the location of the webclient.properties file in the client
    * application data folder, creating it from the template if it is missing.
    *
    * @return the path to the file
    */
   @Override
   public String getConfigFilePath() {
      File file = new File(_configFile);
      // Only a missing path triggers creation. If the template is absent, no file is written, but
      // the path is still returned.
      if (!file.isFile()) {
         createWebclientPropertiesFile(file);
      }
      return _configFile;
   }

   @Override
   public String getConfigFolder() {
      return Environment.clientAppDataFolder();
   }

   @Override
   public Properties getDefaultProperties() {
      // Loaded once and cached. A missing resource returns null and is retried on the next call. A
      // load error is only logged, and whatever was read stays cached.
      if (_defaultProps == null) {
         InputStream in = null;
         try {
            in = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES);
            if (in == null) {
               return null;
            }
            _defaultProps = new Properties();
            _defaultProps.load(in);
         } catch (Exception e) {
            _logger.debug("Default properties loading failed", e);
         } finally {
            if (in != null) {
               try {
                  in.close();
               } catch (Exception e) {
                  // ignore
               }
            }
         }
      }
      // Callers get a copy, so changes they make never reach the cache.
      return copyProperties(_defaultProps);
   }

   /**
    * Copies all entries of a properties object into a new properties object.
    *
    * @param oldProps properties object to be copied
    * @return copy of the old properties map
    */
   public static Properties copyProperties(Properties oldProps) {
      // Shallow copy: keys and values are shared, and the new object has no defaults chain.
      Properties newProps = new Properties();
      Enumeration<?> enumProperties = oldProps.propertyNames();
      while (enumProperties.hasMoreElements()) {
         Object key = (Object) enumProperties.nextElement();
         Object value = oldProps.get(key);
         newProps.put(key, value);
      }
      return newProps;
   }

   private void createWebclientPropertiesFile(File file) {
      InputStream in = null;
      try {
         in = this.getClass().getClassLoader().getResourceAsStream(WEB_PROPERTIES_TPL);
         if (in != null) {
            FileUtil.writeFile(in, file);
            if (_initDSVmodlVersion) {
               // Appended after the template is fully written, so the setting ends up last.
               appendTextFile(file, SET_DS_VIMVMODL_VERSION_PUBLIC);
            }
         }
      } catch (Exception e) {
         // Only logged. The caller still returns the path even if no file exists.
         _logger.error("Not able to create the webclient.properties file. "
               + e.getLocalizedMessage());
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (Exception e) {
               // ignore
            }
         }
      }
   }

   /**
    * Append a text in a file
    * @param file the text source file
    * @param text the text to be added in the file
    * @throws IOException in case of failure
    */
   private void appendTextFile(File file, String text) throws IOException {
      byte[] array;
      // getBytes() uses the platform default charset.
      array = text.getBytes();
      Files.write(file.toPath(), array, StandardOpenOption.APPEND);
   }
}
