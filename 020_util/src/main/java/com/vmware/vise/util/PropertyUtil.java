package com.vmware.vise.util;

import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads typed settings. A setting is looked up in the given properties,
 * then in the system properties; a missing or malformed value gives the
 * default.
 */
public final class PropertyUtil {

   private static final Log _logger = LogFactory.getLog(PropertyUtil.class);

   private PropertyUtil() {
   }

   /**
    * Loads a properties file from the class path.
    *
    * @return the properties, or null if the file is missing or unreadable
    */
   public static Properties loadProperties(ClassLoader classLoader, String resourceName) {
      InputStream in = classLoader.getResourceAsStream(resourceName);
      if (in == null) {
         return null;
      }
      try {
         Properties props = new Properties();
         props.load(in);
         return props;
      } catch (IOException e) {
         _logger.warn("Failed to read " + resourceName, e);
         return null;
      } finally {
         try {
            in.close();
         } catch (IOException e) {
            // ignore
         }
      }
   }

   public static int getIntProperty(Properties props, String name, int defaultValue) {
      String value = getValue(props, name);
      if (value != null) {
         try {
            return Integer.parseInt(value);
         } catch (NumberFormatException e) {
            logInvalid(name, value, defaultValue);
         }
      }
      return defaultValue;
   }

   public static long getLongProperty(Properties props, String name, long defaultValue) {
      return parseLong(name, getValue(props, name), defaultValue);
   }

   /**
    * Reads the setting from the configuration service.
    */
   public static long getLongProperty(ConfigurationService configService, String name,
         long defaultValue) {
      String value = configService == null ? null : trim(configService.getProperty(name));
      return parseLong(name, value, defaultValue);
   }

   public static boolean getBooleanProperty(Properties props, String name,
         boolean defaultValue) {
      String value = getValue(props, name);
      if (value != null) {
         if ("true".equalsIgnoreCase(value)) {
            return true;
         }
         if ("false".equalsIgnoreCase(value)) {
            return false;
         }
         logInvalid(name, value, defaultValue);
      }
      return defaultValue;
   }

   private static long parseLong(String name, String value, long defaultValue) {
      if (value != null) {
         try {
            return Long.parseLong(value);
         } catch (NumberFormatException e) {
            logInvalid(name, value, defaultValue);
         }
      }
      return defaultValue;
   }

   private static String getValue(Properties props, String name) {
      String value = props == null ? null : trim(props.getProperty(name));
      if (value == null) {
         value = trim(System.getProperty(name));
      }
      return value;
   }

   private static String trim(String value) {
      if (value == null) {
         return null;
      }
      value = value.trim();
      return value.isEmpty() ? null : value;
   }

   private static void logInvalid(String name, String value, Object defaultValue) {
      _logger.warn("Invalid value '" + value + "' of " + name + "; using " + defaultValue);
   }
}
