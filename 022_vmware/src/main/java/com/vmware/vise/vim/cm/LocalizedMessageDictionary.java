package com.vmware.vise.vim.cm;

import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.vim.commons.i18n.CatalogEntry;
import com.vmware.vise.vim.commons.i18n.MessageResolver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Messages of the resource bundles in the catalog archives of the services, by locale.
 * <p>
 * For a locale, each bundle of an archive is read from its own file for the locale
 * ({@code <base name>_<language>_<country>.properties}), else the language's, else the base file;
 * archives loaded later add and replace keys. A message is resolved with its arguments in the
 * requested locale, else in the default locale; a key found in neither maps to the key itself.
 */
public class LocalizedMessageDictionary {

   private static final Log _logger = LogFactory.getLog(LocalizedMessageDictionary.class);

   private static final String PROPERTIES_EXTENSION = ".properties";

   private final String _name;
   private final Locale _defaultLocale;
   private final Map<Locale, Map<String, CatalogEntry>> _entriesByLocale =
         new ConcurrentHashMap<Locale, Map<String, CatalogEntry>>();

   /**
    * @param name the name of the dictionary, in log messages
    * @param defaultLocale the locale whose messages stand in for those missing in another
    */
   public LocalizedMessageDictionary(String name, Locale defaultLocale) {
      _name = name;
      _defaultLocale = defaultLocale;
   }

   /**
    * Reads the bundles of the given base names for the locale from a catalog archive.
    */
   public void loadProperties(String archivePath, Locale locale, List<String> baseNames) {
      Map<String, CatalogEntry> loaded = new HashMap<String, CatalogEntry>();
      try (ZipFile archive = new ZipFile(archivePath)) {
         for (String baseName : baseNames) {
            ZipEntry entry = findBundle(archive, baseName.replace('.', '/'), locale);
            if (entry == null) {
               _logger.warn(_name + ": no bundle " + baseName + " for " + locale + " in "
                     + archivePath);
               continue;
            }
            Properties properties = new Properties();
            try (Reader reader = new InputStreamReader(archive.getInputStream(entry),
                  StandardCharsets.UTF_8)) {
               properties.load(reader);
            }
            for (String key : properties.stringPropertyNames()) {
               loaded.put(key, new CatalogEntry(key, properties.getProperty(key), archivePath));
            }
         }
      } catch (IOException e) {
         _logger.error(_name + ": cannot read the catalog " + archivePath, e);
         return;
      }
      synchronized (_entriesByLocale) {
         Map<String, CatalogEntry> entries = new HashMap<String, CatalogEntry>(entries(locale));
         entries.putAll(loaded);
         _entriesByLocale.put(locale, Collections.unmodifiableMap(entries));
      }
   }

   /**
    * The messages of the keys in the locale, by key; a key without a message maps to itself.
    *
    * @param parameters the arguments of each key, by index; null when no key has any
    */
   public Map<String, String> getLocalizedMessages(String[] keys, KeyAnyValue[][] parameters,
         Locale locale) {
      MessageResolver resolver = new MessageResolver(entries(locale), locale);
      MessageResolver fallback = new MessageResolver(entries(_defaultLocale), _defaultLocale);
      Map<String, String> messages = new HashMap<String, String>(keys.length);
      for (int i = 0; i < keys.length; i++) {
         KeyAnyValue[] args = parameters == null ? null : parameters[i];
         String message = resolver.getLocalizedMessage(keys[i], args);
         if (message == null) {
            message = fallback.getLocalizedMessage(keys[i], args);
         }
         messages.put(keys[i], message != null ? message : keys[i]);
      }
      return messages;
   }

   private Map<String, CatalogEntry> entries(Locale locale) {
      Map<String, CatalogEntry> entries = locale == null ? null : _entriesByLocale.get(locale);
      return entries != null ? entries : Collections.<String, CatalogEntry>emptyMap();
   }

   private static ZipEntry findBundle(ZipFile archive, String path, Locale locale) {
      String[] candidates = new String[] {
            path + "_" + locale.getLanguage() + "_" + locale.getCountry() + PROPERTIES_EXTENSION,
            path + "_" + locale.getLanguage() + PROPERTIES_EXTENSION,
            path + PROPERTIES_EXTENSION };
      for (String candidate : candidates) {
         Enumeration<? extends ZipEntry> entries = archive.entries();
         while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            if (name.equals(candidate) || name.endsWith("/" + candidate)) {
               return entry;
            }
         }
      }
      return null;
   }
}
