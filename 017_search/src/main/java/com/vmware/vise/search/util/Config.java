package com.vmware.vise.search.util;

import com.vmware.vise.util.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Centralized search configuration file holding all properties specified in search.properties file.
 *
 */
public class Config {

   /**
    * Shared by the static initializer and both parse helpers, so it is declared before the static
    * block that uses it.
    */
   private static final Log _logger = LogFactory.getLog(Config.class);

   /**
    * Represents the time threshold in milliseconds to be used as limit
    * for a query for which it will be decided that the use provided values
    * take much time to be executed.
    */
   public static final long QUERY_TIME_THRESHOLD_IN_MILLIS;

   /**
    * Indicates the maximum number of nested constraints in a constraint.
    */
   public static final int MAXIMUM_NUMBER_OF_NESTED_CONSTRAINTS_PER_QUERY;

   static {
      // Runs once, when the class is loaded, so both limits stay fixed for the life of the class
      // loader and edits to the file need a restart.
      Properties properties = new Properties();
      ClassLoader loader = Config.class.getClassLoader();
      String fileName = "search.properties";
      InputStream is = loader.getResourceAsStream(fileName);
      // With no file, the properties stay empty and every key falls back to its default below.
      if(is != null) {
         try {
            properties.load(is);
         } catch (IOException e) {
            // A read error is only logged, and any key not loaded then takes its default.
            _logger.error("Failed to load the Search configuration properties", e);
         } finally {
            StreamUtil.close(is);
         }
      } else {
         _logger.warn("Search config.properties file not found. Will use defaults.");
      }
      QUERY_TIME_THRESHOLD_IN_MILLIS = getLongProperty(properties, "queryTimeThreshold", 5000);
      MAXIMUM_NUMBER_OF_NESTED_CONSTRAINTS_PER_QUERY = getIntProperty(properties, "maximumNumberOfNestedConstraintPerQuery", 70);
   }

   /**
    * Returns the default when the key is absent or unparseable. Long.valueOf does not trim, so a
    * value with trailing spaces or one out of long range also yields the default, with an error
    * logged.
    */
   public static long getLongProperty(Properties properties, String key, long defaultValue) {
      long result = defaultValue;
      String resultStr = properties.getProperty(key);
      if (resultStr != null) {
         try {
            result = Long.valueOf(resultStr);
         } catch (NumberFormatException e) {
            _logger.error("The property " + key + " cannot be parsed to long." +
                  " Will use the default value: " + defaultValue, e);
         }
      }
      return result;
   }

   /**
    * Same rules as the long variant. A value beyond the int range, such as 3000000000, fails to
    * parse and yields the default.
    */
   public static int getIntProperty(Properties properties, String key, int defaultValue) {
      int result = defaultValue;
      String resultStr = properties.getProperty(key);
      if (resultStr != null) {
         try {
            result = Integer.valueOf(resultStr);
         } catch (NumberFormatException e) {
            _logger.error("The property " + key + " cannot be parsed to int." +
                  " Will use the default value: " + defaultValue, e);
         }
      }
      return result;
   }
}
