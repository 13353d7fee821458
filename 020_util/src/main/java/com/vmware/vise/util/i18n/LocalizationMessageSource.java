package com.vmware.vise.util.i18n;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the messages of a resource bundle given by URL, e.g.
 * <code>file:/plugins/p/locales/res</code>, from its UTF-8
 * <code>.properties</code> files.
 */
public class LocalizationMessageSource {

   private static final Log _logger = LogFactory.getLog(LocalizationMessageSource.class);

   private final String _bundleUrl;

   /**
    * @param bundleUrl the URL of the bundle without locale suffix or extension
    */
   public LocalizationMessageSource(String bundleUrl) {
      _bundleUrl = bundleUrl;
   }

   /**
    * @return the messages for the locale: those of the base file, overridden
    *    by those of the language file (res_de.properties), overridden by
    *    those of the language and country file (res_de_DE.properties)
    */
   public Properties getProperties(Locale locale) {
      Properties props = new Properties();
      load(_bundleUrl, props);
      if (locale != null && !locale.getLanguage().isEmpty()) {
         load(_bundleUrl + "_" + locale.getLanguage(), props);
         if (!locale.getCountry().isEmpty()) {
            load(_bundleUrl + "_" + locale.getLanguage() + "_" + locale.getCountry(), props);
         }
      }
      return props;
   }

   private static void load(String baseUrl, Properties props) {
      String url = baseUrl + ".properties";
      try (InputStream in = new URL(url).openStream()) {
         props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      } catch (FileNotFoundException e) {
         // A bundle need not exist for every locale.
      } catch (IOException e) {
         _logger.warn("Failed to read " + url, e);
      }
   }
}
