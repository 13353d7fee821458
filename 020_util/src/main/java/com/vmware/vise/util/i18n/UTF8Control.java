package com.vmware.vise.util.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads .properties resource bundles as UTF-8 text; other bundle formats are
 * loaded as usual.
 */
public class UTF8Control extends ResourceBundle.Control {

   @Override
   public ResourceBundle newBundle(String baseName, Locale locale, String format,
         ClassLoader loader, boolean reload)
         throws IllegalAccessException, InstantiationException, IOException {
      if (!"java.properties".equals(format)) {
         return super.newBundle(baseName, locale, format, loader, reload);
      }
      String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
      InputStream stream = null;
      if (reload) {
         URL url = loader.getResource(resourceName);
         if (url != null) {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            stream = connection.getInputStream();
         }
      } else {
         stream = loader.getResourceAsStream(resourceName);
      }
      if (stream == null) {
         return null;
      }
      try {
         return new PropertyResourceBundle(
               new InputStreamReader(stream, StandardCharsets.UTF_8));
      } finally {
         stream.close();
      }
   }
}
