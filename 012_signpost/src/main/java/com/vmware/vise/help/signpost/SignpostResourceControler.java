/*
 * Plugs into ResourceBundle.getBundle so that signpost bundles are created from the Properties
 * SignpostManager holds per locale. newBundle wraps the manager's own Properties instance for the
 * requested locale, and SignpostResourceBundle answers lookups from that same object.
 */
package com.vmware.vise.help.signpost;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SignpostResourceControler extends ResourceBundle.Control {
   private static final Log _logger = LogFactory
         .getLog(SignpostResourceControler.class);

   public static final String BUNDLE_NAME = "SignPost";

   @Override
   public ResourceBundle newBundle(String baseName, Locale locale,
         String format, ClassLoader loader, boolean reload)
         throws IllegalAccessException, InstantiationException, IOException {
      _logger.debug("Came into new bundle with locale " + locale);
      Properties props = SignpostManager.INSTANCE.getLocaleProperties().get(
            locale);
      // A missing argument, or no properties for this exact locale, ends in a NullPointerException
      // instead of a bundle.
      if (baseName == null || locale == null || format == null
            || loader == null || props == null) {
         throw new NullPointerException();
      }
      return new SignpostResourceBundle(props);
   }

   public static class SignpostResourceBundle extends ResourceBundle {

      private Properties props;

      public SignpostResourceBundle(Properties properties) throws IOException {
         props = properties;
      }

      @Override
      protected Object handleGetObject(String key) {
         return props.getProperty(key);
      }

      @Override
      public Enumeration getKeys() {
         // Lists only this bundle's own keys, not those of any parent bundle.
         return props.keys();
      }
   }
}
