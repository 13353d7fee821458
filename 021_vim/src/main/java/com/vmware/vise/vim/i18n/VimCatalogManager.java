package com.vmware.vise.vim.i18n;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.LocalizationManager;
import com.vmware.vim.binding.vim.LocalizationManager.MessageCatalog;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.i18n.CatalogEntry;
import com.vmware.vise.vim.commons.i18n.CatalogFileUtil;
import com.vmware.vise.vim.commons.i18n.CatalogManager;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.i18n.MessageResolver;
import com.vmware.vise.vim.commons.ssl.SslUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the catalog files which are used for localizing messages sent by the
 * VIM API. It is responsible for fetching, processing and storing catalog
 * files.
 * <p>
 * Files are stored on the application server.<br>
 * Once loaded the catalog data are stored in a dictionary accessible using a
 * key.
 * </p>
 * 
 * @see CatalogFileUtil
 *
 */
public class VimCatalogManager implements CatalogManager, UserSessionListener {

   private static final String CATALOG_FILE_EXTENSION = ".vmsg";

   private static final String FILE_SEPARATOR =
         System.getProperty("file.separator");
   private static final String CATALOG_FOLDER =
         MixedUtil.CLIENT_APP_DATA_FOLDER + FILE_SEPARATOR + "catalog"
               + FILE_SEPARATOR;

   // keeps track of what catalog files were downloaded
   private static final ConcurrentMap<String, Set<String>> _loadedCatalogsByKey =
      new ConcurrentHashMap<String, Set<String>>();

   // the main dictionary for all loaded catalog files
   private static final ConcurrentMap<String, ConcurrentHashMap<String, CatalogEntry>> _catalogDictionaryByKey =
         new ConcurrentHashMap<String, ConcurrentHashMap<String, CatalogEntry>>();

   private static final Log _logger = LogFactory
         .getLog(CatalogManager.class);

   public VimCatalogManager() {
      // Registers this instance with LocalizationUtil; the dictionaries are static, so all
      // instances share them.
      LocalizationUtil.setCatalogManager(this);
   }

   /**
    * When a session is started catalog files from all systems in the session
    * are obtained (if not already available).
    */
   @Override
   public synchronized void sessionStarted(HttpSessionEvent event,
         Locale locale) throws Exception {
      // The check avoids hashing the session id when debug logging is off.
      if (_logger.isDebugEnabled()) {
         String hashedSessionId = SessionUtil.getHashedSessionId(event.getSession());
         _logger.debug("VcCatalogManager init start "+hashedSessionId);
      }

      HttpSession session = event.getSession();
      LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistry(
            session);
      processCatalogs(registry, locale);

      if (_logger.isDebugEnabled()) {
         String hashedSessionId = SessionUtil.getHashedSessionId(event.getSession());
         _logger.debug("VcCatalogManager init complete "+hashedSessionId);
      }
   }

   @Override
   public void sessionEnded(HttpSessionEvent event) throws Exception {
      //No Implementation
   }

   /**
    * Loads catalogs from every service of every startup linked group in the session.
    */
   private void processCatalogs(LinkedVcGroupRegistry registry, Locale locale) {
      for (LinkedVcGroup linkedVcGroup : registry.getUtils().
            getStartupLinkedVcGroups()) {

         for (VcService service : linkedVcGroup.getVcServices()) {
            // A failure for one service is logged and does not stop the remaining services or
            // groups.
            try {
               MessageCatalog[] catalogs = fetchCatalogs(service,
                     linkedVcGroup);
               processCatalogs(service, catalogs, locale);
            } catch (Exception e) {
               _logger.error("Error when processing catalogs", e);
            }
         }
      }
   }

   /**
    * Returns the dictionary for the service version and the current ResourceUtil locale, the en_US
    * one when that is missing, or null.
    */
   public synchronized Map<String, CatalogEntry> getCatalogDictionary(
         VcService service) {
      // Without service content there is no version to build the key from.
      if (service == null || service.getServiceInstanceContent() == null) {
         return null;
      }

      AboutInfo about = service.getServiceInstanceContent().about;
      Locale locale = ResourceUtil.getLocale();
      String key = getCatalogDictionaryKey(about, locale);

      Map<String, CatalogEntry> catalogDictionary = _catalogDictionaryByKey.
            get(key);

      if (catalogDictionary == null) {
         _logger.debug("Default catalog files loaded.Locale specific catalog dictionary not found for "
               + key);
         // Falls back to the en_US dictionary of the same version; this can still be null if no
         // default catalog was loaded.
         key = getCatalogDictionaryKey(about, Locale.US);
         return _catalogDictionaryByKey.get(key);
      }
      return catalogDictionary;
   }

   public synchronized String getLocalizedMessage(String key) {
      // Uses the startup service of the first startup linked group of the current session.
      LinkedVcGroup group = getLinkedGroup();
      VcService vcService = group == null ? null : group.getStartUpVcService();
      return getLocalizedMessage(vcService, key, null);
   }

   @Override
   public synchronized String getLocalizedMessage(String key,
         KeyAnyValue[] arg) {
      LinkedVcGroup group = getLinkedGroup();
      VcService vcService = group == null ? null : group.getStartUpVcService();
      return getLocalizedMessage(vcService, key, arg);
   }

   @Override
   public synchronized Map<String, String> getLocalizedMessage(String keys[],
         KeyAnyValue[][] args) {
      LinkedVcGroup group = getLinkedGroup();
      VcService vcService = group == null ? null : group.getStartUpVcService();
      return getLocalizedMessage(vcService, keys, args);
   }

   public synchronized String getLocalizedMessage(VcService service,
         String key, KeyAnyValue[] arg) {
      Map<String, CatalogEntry> catalogDictionary = getCatalogDictionary(
            service);
      if (catalogDictionary == null) {
         return null;
      }

      Locale locale = ResourceUtil.getLocale();
      MessageResolver resolver = new MessageResolver(catalogDictionary, locale);
      return resolver.getLocalizedMessage(key, arg);
   }

   public synchronized Map<String, String> getLocalizedMessage(VcService service,
         String keys[], KeyAnyValue[][] args) {
      Map<String, CatalogEntry> catalogDictionary = getCatalogDictionary(
            service);
      if (catalogDictionary == null) {
         return null;
      }

      MessageResolver resolver = new MessageResolver(catalogDictionary,
            ResourceUtil.getLocale());
      Map<String, String> result = new HashMap<String, String>();

      // When args is not null it needs at least keys.length rows.
      for (int i = 0; i < keys.length; i++) {
         String value;

         // if the MessageArg array is null we can't access the row in this array
         if (args == null) {
            value = resolver.getLocalizedMessage(keys[i], null);
         } else {
            value = resolver.getLocalizedMessage(keys[i], args[i]);
         }

         // if the key can not be found the expected return value should be the
         // key itself
         if (value == null) {
            value = keys[i];
         }

         result.put(keys[i], value);
      }
      return result;
   }

   private String getCatalogDictionaryKey(AboutInfo about, Locale locale) {
      // Dictionaries are shared by every service reporting the same version, e.g. version "6.0.0"
      // with Locale.US gives "6.0.0:en_US"; without a session locale no key matches and en_US is taken.
      return about.version + ":" + locale;
   }

   private MessageCatalog[] fetchCatalogs(VcService service,
         LinkedVcGroup linkedVcGroup) {
      try {
         ManagedObjectReference mor = service.getServiceInstanceContent().
               localizationManager;
         LocalizationManager locManager = (LocalizationManager) linkedVcGroup.
               getManagedObject(mor);
         // On failure null is returned, which makes processCatalogs return without loading
         // anything.
         return locManager.getCatalog();
      } catch (Exception e) {
         _logger.error("Error when fetching catalogs", e);
      }
      return null;
   }

   /**
    * Downloads VIM catalog files for the current session if not already
    * downloaded and processes them into the Catalog Dictionary
    *
    */
   private void processCatalogs(VcService service, MessageCatalog[] catalogs,
         Locale locale) {
      if (service == null || service.getServiceInstanceContent() == null ||
            catalogs == null || catalogs.length == 0) {
         return;
      }

      AboutInfo about = service.getServiceInstanceContent().about;
      // Catalogs are cached per API type and version under the shared catalog folder.
      String catalogFolderPath = CATALOG_FOLDER + FILE_SEPARATOR + about.
            apiType + FILE_SEPARATOR + about.version + FILE_SEPARATOR;
      String vcUrl = VcServiceUtil.getServiceUrl(service);

      // Go over list of catalogs available in the VcService and build a map
      // where the key is the MessageCatalog and the value is the name of the
      // *.vmsg file to which the MessageCatalog is mapped
      Map<MessageCatalog, String> catalogsToLoad =
            new HashMap<MessageCatalog, String>();
      String dictionaryKey = getCatalogDictionaryKey(about, locale);
      String en_dictionaryKey = getCatalogDictionaryKey(about, Locale.US);
      Set<String> loadedCatalogs = _loadedCatalogsByKey.get(dictionaryKey);
      Set<String> defaultCatalogs = _loadedCatalogsByKey.get(en_dictionaryKey);

      // If there is no set of loaded catalogs paired with the dictionary,
      // create an empty set so we can track which catalogs are loaded
      if (loadedCatalogs == null) {
         // These sets are plain HashSets; they are only touched from processCatalogs, which is
         // reached only from the synchronized sessionStarted.
         _loadedCatalogsByKey.put(dictionaryKey,
               loadedCatalogs = new HashSet<String>());
      }

      if (defaultCatalogs == null) {
         _loadedCatalogsByKey.put(en_dictionaryKey,
               defaultCatalogs = new HashSet<String>());
      }

      for (MessageCatalog catalog : catalogs) {
         if (!hasSameLocale(ResourceUtil.getLocale(), catalog.locale)
               && !hasSameLocale(Locale.US, catalog.locale)) {
            // Skip catalogs whose locale is neither the default ("en_US")
            // nor the requested one
            continue;
         }
         String filename = getCatalogFileName(catalog, catalogFolderPath);
         // A file already recorded under either key is skipped, so a catalog loaded for en_US is
         // not loaded again for the requested locale.
         if (filename != null && filename.length() != 0
               && !loadedCatalogs.contains(filename) && !defaultCatalogs.
               contains(filename)) {
            // We need to load this catalog
            catalogsToLoad.put(catalog, filename);
         }
      }
      if (catalogsToLoad.size() == 0) {
         _logger.debug("No catalog files loaded.");
         return;
      }

      // One client built from the service thumbprint is used for all downloads of this call.
      HttpClient httpClient = SslUtil.getHttpClient(service.getThumbprint());
      String catalogFilename = null;

      // ... all the catalogFiles that need to be loaded to the
      // _catalogDictionary
      for (MessageCatalog catalog : catalogsToLoad.keySet()) {
         try {
            catalogFilename = catalogsToLoad.get(catalog);
            Map<String, CatalogEntry> catalogEntryByKey = loadCatalog(
                  catalog, catalogFilename, vcUrl, httpClient);

            // Only requested-locale and en_US catalogs get this far, so the else branch holds
            // en_US ones; when the session locale is en_US both match and this branch is taken.
            if (hasSameLocale(ResourceUtil.getLocale(), catalog.locale)) {
               // The filename is recorded even when loadCatalog returned null, so it is not
               // requested again for this key; mergeCatalog ignores null.
               loadedCatalogs.add(catalogFilename);
               mergeCatalog(catalogEntryByKey, dictionaryKey); 
            } else {
               defaultCatalogs.add(catalogFilename);
               mergeCatalog(catalogEntryByKey, en_dictionaryKey); 
            }            
         } catch (Exception e) {
            _logger.error("Error when loading catalog: "
                  + catalog.catalogName, e);
         }
      }
      return;
   }

   /**
    * Case-insensitive match on the full locale, then on the language alone: Locale.FRANCE matches
    * "fr_FR" or "fr" but not "fr_CA".
    */
   private boolean hasSameLocale(Locale sessionLocale, String catalogLocale) {
      if (sessionLocale == null || catalogLocale == null
            || catalogLocale.length() == 0) {
         return false;
      }

      String locale = sessionLocale.toString();
      if (locale.equalsIgnoreCase(catalogLocale)) {
         return true;
      }
      // Fall back to the language code alone
      locale = sessionLocale.getLanguage();
      if (locale.equalsIgnoreCase(catalogLocale)) {
         return true;
      }
      return false;
   }

   /**
    * Loads the catalog file referred to by the MessageCatalog from either the
    * disk or from the VC it comes from.
    *
    * @return dictionary with the processed catalog
    */
   private Map<String, CatalogEntry> loadCatalog(MessageCatalog catalog,
         String filename, String vcUrl, HttpClient httpClient)
               throws Exception {
      if (_logger.isInfoEnabled()) {
         _logger.info(String.format(
               "Loading catalog '%s' from '%s'", catalog.catalogUri, filename));
      }
      Map<String, CatalogEntry> catalogEntryByKey = null;
      File file = new File(filename);

      // If the file exists on disk then load it.
      Boolean exists = file.exists();
      if (!exists) {
         // If the file does not exist, download it and try again.
         downloadCatalog(catalog, filename, vcUrl, httpClient);
         exists = file.exists();
      }
      if (exists) {
         catalogEntryByKey = CatalogFileUtil.loadCatalog(filename);
      }
      return catalogEntryByKey;
   }

   private void mergeCatalog(Map<String, CatalogEntry> catalog, String dictionaryKey) {
      if (catalog == null || dictionaryKey == null) {
         return;
      }
      
      // Get the dictionary for the catalog
      ConcurrentHashMap<String, CatalogEntry> catalogDictionary = 
            _catalogDictionaryByKey.get(dictionaryKey);
      if (catalogDictionary == null) {
         catalogDictionary = new ConcurrentHashMap<String, CatalogEntry>();
         _catalogDictionaryByKey.put(dictionaryKey, catalogDictionary);
      }
      // Entries with a key already in the dictionary overwrite the existing
      // ones
      for (String key : catalog.keySet()) {
         CatalogEntry value = catalog.get(key);
         catalogDictionary.put(key, value);
      }
      return;
   }

   /**
    * Downloads the catalog from the VC and saves it to a local file
    *
    */
   private void downloadCatalog(MessageCatalog catalog, String fileName,
         String vcUrl, HttpClient httpClient) throws Exception {
      if (catalog == null || fileName == null) {
         return;
      }

      File file = null;
      BufferedWriter out = null;
      try {
         file = new File(fileName);

         // Delete a stale file, otherwise create directories in the path
         if (file.exists()) {
            file.delete();
         } else {
            // The path always holds a separator because it starts with the catalog folder path.
            String directoryPath = fileName.substring(0, fileName.
                  lastIndexOf(FILE_SEPARATOR));
            new File(directoryPath).mkdirs();
         }

         // Request catalog from vcUrl
         String url = vcUrl + catalog.catalogUri;
         String response = httpClient.executeMethod(url, null, null);

         // Nothing to store for an empty response
         if (response == null || response.length() == 0) {
            return;
         }

         // Store catalog locally
         OutputStreamWriter osw = new OutputStreamWriter(
               new FileOutputStream(file), "UTF-8");
         out = new BufferedWriter(osw);
         out.write(response);
      } catch (Exception e) {
         // A partial file would otherwise be reused by later sessions, since loadCatalog loads any
         // existing file.
         if (file != null && file.exists()) {
            // Delete the file that was created just in case something
            // went wrong with the process
            file.delete(); // Attempt to delete
         }
         // Rethrown so the caller logs this catalog and goes on with the others.
         throw e;
      } finally {
         // Close the stream
         if (out != null) {
            try {
               out.close();
            } catch (IOException e) {
               // ignore
            }
         }
      }
   }

   private String getCatalogFileName(MessageCatalog catalog,
         String catalogFolderPath) {
      String md5sum = catalog.md5sum;
      Calendar lastModified = catalog.lastModified;
      if (md5sum == null || md5sum.length() == 0) {
         if (lastModified == null) {
            return null;
         }
         long ticks = lastModified.getTimeInMillis();
         // Without an md5sum the modification time names the file, e.g. 1000 ms gives
         // "PSEUDO_HASH_1000"; with neither, the catalog cannot be cached and is skipped.
         md5sum = "PSEUDO_HASH_" + ticks;
      }

      String moduleName = catalog.moduleName;
      if (moduleName == null || moduleName.length() == 0) {
         moduleName = "vim";
      }
      // For locale "de", no module, catalog "locmsg" and md5sum "abc" this gives
      // "de/vim/locmsg_abc.vmsg" on a "/" system.
      String fileName = catalog.locale + FILE_SEPARATOR + moduleName
            + FILE_SEPARATOR + catalog.catalogName + "_" + md5sum
            + CATALOG_FILE_EXTENSION;
      String filePath = catalogFolderPath + fileName;
      // Locale, module, catalog name and md5sum come from the server and are joined into a path,
      // so the result must resolve under the catalog folder; null makes the caller skip this
      // catalog.
      if (!isInsideFolder(catalogFolderPath, CATALOG_FOLDER)
            || !isInsideFolder(filePath, catalogFolderPath)) {
         _logger.warn("Catalog file path outside of catalog folder: "
               + catalog.catalogName);
         return null;
      }
      return filePath;
   }

   private static boolean isInsideFolder(String path, String folder) {
      try {
         String base = new File(folder).getCanonicalPath();
         String target = new File(path).getCanonicalPath();
         // The separator is appended so a sibling such as "catalog2" does not match "catalog" by
         // prefix; the folder itself does not count as inside it.
         return target.startsWith(base + File.separator);
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Retrieves the linked vc group for this session
    * @return the first startup linked vc group, or null if there is none
    */
   private static LinkedVcGroup getLinkedGroup() {
      LinkedVcGroupRegistry registry = VimSessionUtil.
            getLinkedVcGroupRegistry();
      LinkedVcGroup[] groups = registry.getUtils().getStartupLinkedVcGroups();
      if (groups == null || groups.length == 0) {
         return null;
      }
      return groups[0];
   }
}
