/*
 * Serves webclient configuration properties read from the file the locator names, loaded into a
 * copy of the locator's default properties. On construction it rewrites that file so deprecated
 * properties are commented out with a warning line, then loads it. Each read compares the file's
 * last-modified time with the current snapshot's and reloads when they differ; the snapshot is
 * swapped whole through an AtomicReference. addProperty both puts into the current snapshot's map
 * and appends the line to the file. getConfiguration combines the properties with the feature
 * states from the provider.
 */
package com.vmware.vise.util.client.configuration;

import com.vmware.vise.util.FileUtil;
import com.vmware.vise.util.feature.FeatureStateProvider;
import com.vmware.vise.util.io.StreamUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigurationServiceImpl implements ConfigurationService {

   // to comment the value of a webclient.properties' property
   // to denote it being removed
   private static final String WARNING_TEXT = "#***WARNING*** THIS PROPERTY IS DEPRECATED";

   /**
    * Holds null until a first load succeeds, which needs the file to exist as a regular file.
    */
   private final AtomicReference<PropertiesData> _propertiesDataRef;
   private final ConfigurationLocator _configurationLocator;
   private final FeatureStateProvider _featureStateProvider;
   private final File _webPropertiesFile;

   // names of properties that are now deprecated within webclient.properties files
   private static final String[] DEPRECATED_PROPERTIES = {"sso.enabled"};

   private static final Log _logger =
         LogFactory.getLog(ConfigurationServiceImpl.class);

   public ConfigurationServiceImpl(
         ConfigurationLocator configurationLocator, FeatureStateProvider featureStateProvider) {
      Validate.notNull(configurationLocator);
      Validate.notNull(featureStateProvider);

      _configurationLocator = configurationLocator;
      _propertiesDataRef = new AtomicReference<PropertiesData>();
      _webPropertiesFile = new File(_configurationLocator.getConfigFilePath());
      _featureStateProvider = featureStateProvider;

      // Runs before the first load so deprecated entries are already commented out when the file
      // is read.
      removeDeprecatedProperties(_webPropertiesFile);

      loadProperties();
   }

   /**
    * Synchronized so concurrent readers that all saw a stale timestamp reload only once; the
    * condition is rechecked here because another thread may already have reloaded.
    */
   private synchronized void loadProperties() {
      PropertiesData data = _propertiesDataRef.get();
      if (_webPropertiesFile != null && _webPropertiesFile.isFile()
            && (data == null || data.lastModified != _webPropertiesFile.lastModified())) {
         Properties newProps = _configurationLocator.getDefaultProperties();
         _logger.info(String.format("Reloading config file: %s",
               _webPropertiesFile));
         // Taken before reading, so an edit made during the read leaves the file newer than the
         // snapshot and triggers another reload later.
         long lastModified = _webPropertiesFile.lastModified();
         loadConfigFile(_webPropertiesFile, newProps);
         PropertiesData replaceData =
               new PropertiesData(newProps, lastModified);
         _propertiesDataRef.set(replaceData);
      }
   }

   /**
    * Searches a file containing properties for deprecated properties,
    * and comments their value in the file
    * @param file the properties file to clean
    */
   @SuppressWarnings("resource")
   private static void removeDeprecatedProperties(File file) {
      if (file == null) {
         return;
      }

      BufferedReader br = null;
      BufferedWriter bw = null;
      FileInputStream fileInputStream = null;

      File tempFile = null;
      // True when the line just written was a bare warning line, so an already commented property
      // that already has its warning is not given a second one.
      boolean mutedInPreviousLine = false;

      try {
         // Output goes to a temp file first; the original is overwritten only after the whole file
         // has been processed without error.
         tempFile = File.createTempFile(file.getName(), null);
         br = new BufferedReader(new FileReader(file));
         bw = new BufferedWriter(new FileWriter(tempFile));

         String currentLine;

         while (br.ready()) {
            currentLine = br.readLine();

            if (currentLine == null) {
               continue;
            }
            // trim any white-space characters to let us manipulate the content
            // more cleanly
            currentLine = currentLine.trim();

            for (String deprecatedProperty : DEPRECATED_PROPERTIES) {
               // For sso.enabled this gives sso\.enabled\s*=.* which, matched against the whole
               // trimmed line, accepts "sso.enabled = true" but not "sso.enabledX=1".
               String regex = deprecatedProperty.replace(".", "\\.") + "\\s*=.*";
               if (currentLine.matches(regex)) {
                  // "sso.enabled=true" becomes the warning line followed by "#sso.enabled=true";
                  // the embedded newline puts them on separate lines in the output.
                  currentLine = ConfigurationServiceImpl.WARNING_TEXT + '\n'
                        + '#' + currentLine;
                  _logger.info(deprecatedProperty + " has been removed from " + file.getName());
               } else if (!mutedInPreviousLine &&
                     currentLine.matches("#\\s*" + regex)) {
                  // this property is already commented out but has no warning line yet
                  currentLine = ConfigurationServiceImpl.WARNING_TEXT + '\n' + currentLine;
                  _logger.info(deprecatedProperty + " has been marked deprecated in "
                        + file.getName());
               }
            }

            // A line just rewritten here holds the warning plus a newline, so it does not set the
            // flag; only a stand-alone warning line read from the file does.
            mutedInPreviousLine = currentLine.equals(ConfigurationServiceImpl.WARNING_TEXT);

            bw.write(currentLine);
            bw.newLine();
         }
      } catch (Exception e) {
         _logger.error("Exception occured while cleaning " + file.getName()
               + " of deprecated properties", e);
         StreamUtil.close(br);
         StreamUtil.close(bw);
         // On failure the original file is left untouched and the partial temp file is discarded.
         if (tempFile != null) {
            tempFile.delete();
         }
         return;
      } finally {
         StreamUtil.close(br);
         StreamUtil.close(bw);
      }

      try {
         fileInputStream = new FileInputStream(tempFile);
         FileUtil.writeFile(fileInputStream, file);
      } catch (Exception ex) {
         _logger.error("Exception occured while copying temp file to " + file.getName(), ex);
         return;
      } finally {
         StreamUtil.close(fileInputStream);
         // The temp file is deleted whether or not the copy succeeded.
         tempFile.delete();
      }
   }

   private static void loadConfigFile(File webPropertiesFile,
         Properties newProps) {
      FileInputStream in = null;
      try {
         in = new FileInputStream(webPropertiesFile);
         // Entries from the file replace same-named defaults already in newProps.
         newProps.load(in);
      } catch (FileNotFoundException fnfe) {
         // Read errors are only logged, and the snapshot is still built from whatever was loaded,
         // possibly just the defaults.
         _logger.warn("Could not find properties file with filename "
               + webPropertiesFile.getName());
         // simply carry on with the new properties object
      } catch (Exception ex) {
         // just carry on
         _logger.warn("Unhandled exception loading properties file "
               + webPropertiesFile.getName());
      } finally {
         StreamUtil.close(in);
      }
   }

   @Override
   public String getProperty(String propertyName) {
      PropertiesData data = _propertiesDataRef.get();

      // reloading the properties file if it has been edited
      if (_webPropertiesFile != null && _webPropertiesFile.isFile()
              && (data == null || _webPropertiesFile.lastModified() != data.lastModified)) {
         loadProperties();
         data = _propertiesDataRef.get();
      }

      if (data == null) {
         return null;
      }
      // The cast relies on values being strings, which holds for values loaded from properties
      // files and for those set by addProperty.
      return (String) data.map.get(propertyName);
   }

   @Override
   public Map<Object, Object> getAllProperties() {
      return getAllPropertiesInternal();
   }

   private Map<Object, Object> getAllPropertiesInternal() {
      PropertiesData data = _propertiesDataRef.get();

      // reloading the properties file if it has been edited
      if (_webPropertiesFile != null && _webPropertiesFile.isFile()
            && (data == null || _webPropertiesFile.lastModified() != data.lastModified)) {
         loadProperties();
         data = _propertiesDataRef.get();
      }

      if (data == null) {
         return Collections.emptyMap();
      }
      // A read-only view over the live snapshot map, so later addProperty calls on the same
      // snapshot show through it.
      return Collections.unmodifiableMap(data.map);
   }

   private class PropertiesData {

      final Map<Object, Object> map;
      final long lastModified;

      PropertiesData(Properties props, long lastModified) {
         // The map copy takes only the entries held directly in props.
         this.map = new ConcurrentHashMap<Object, Object>(new HashMap<Object, Object>(props));
         this.lastModified = lastModified;
      }

      /**
       * Changes only this snapshot; the next reload builds a new one from disk.
       */
      void setProperty(String propertyName, String propertyValue) {
         map.put(propertyName, propertyValue);
      }
   }

   /**
    * Returns a payload containing the entire config and features state
    */
   @Override
   public ConfigurationPayload getConfiguration() {
      ConfigurationPayload result = new ConfigurationPayload();
      result.configParams = getAllPropertiesInternal();
      // Feature states are fetched from the provider on every call, not cached here.
      result.featureStates = _featureStateProvider.getAllFeatures();
      return result;
   }

   /**
    * Adds a property to the webclient.properties file
    * @param propertyName name of the property
    * @param propertyValue value of the property
    */
   @Override
   public void addProperty(String propertyName, String propertyValue) {
      // validation checks
      if (propertyName == null || propertyName.length() == 0) {
         return;
      }

      if (propertyValue == null || propertyValue.length() == 0) {
         return;
      }

      PropertiesData data = _propertiesDataRef.get();
      // The append below changes the file's timestamp, so the next read reloads from disk, which
      // by then includes the appended line.
      data.setProperty(propertyName, propertyValue);

      // the newline prefix puts the property on a line of its own
      byte[] array = escapeNonAscii("\r\n" + propertyName + "=" + propertyValue)
            .getBytes(StandardCharsets.ISO_8859_1);
      Path path = _webPropertiesFile.toPath();

      try {
         // A failed write is only logged; the in-memory value remains until the next reload drops
         // it.
         Files.write(path, array, StandardOpenOption.APPEND);
      } catch (Exception e) {
         _logger.error("Could not add a property to the config file. PropertyName:" + propertyName);
      }
   }

   private static String escapeNonAscii(String text) {
      StringBuilder sb = new StringBuilder(text.length());
      for (char c : text.toCharArray()) {
         if (c > 0x7E) {
            sb.append(String.format("\\u%04X", (int) c));
         } else {
            sb.append(c);
         }
      }
      return sb.toString();
   }
}
