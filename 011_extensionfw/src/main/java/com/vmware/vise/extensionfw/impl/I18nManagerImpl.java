/*
 * Loads localized string bundles for the registered plugins and caches them per locale as bundle
 * name to key-value map. Each locale has its own lock, and loading under it is incremental: a
 * per-locale list records which plugin references are handled, and only plugins missing from it
 * are read, so a newly registered plugin is picked up on the next request. A plugin's resource
 * description is parsed from its DOM and stored on the plugin, falling back to its default bundle
 * under locales/. A null locale becomes the default locale.
 */
package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginInfo;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.I18nManager;
import com.vmware.vise.util.i18n.LocalizationMessageSource;
import com.vmware.vise.util.i18n.ResourceInfo;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Entry point for managing i18n resources.
 * - Loads and caches i18n resources for each registered plugin
 * 
 *
 */
public class I18nManagerImpl implements I18nManager {
   
   private static final Log _logger = LogFactory.getLog(I18nManagerImpl.class);
   
   private final ExtensionService _extensionService;
   
   /**
    * Locale string to bundle name to message key to text; bundle names from all plugins share one
    * namespace per locale, so a later plugin with the same bundle name replaces the earlier entry.
    */
   private Map<String, Map<String, Map<String, String>>> _resourcesByBundleByLocales 
            = new ConcurrentHashMap<String, Map<String, Map<String, String>>>();

   /**
    * Plugin references already handled per locale, including plugins that had no resource info, so
    * they are not read again.
    */
   private Map<String, List<IdVersionPair>> _processedPluginsByLocale 
            = new ConcurrentHashMap<String, List<IdVersionPair>>();

   private ConcurrentHashMap<String, ReentrantLock> _locksByLocale 
               = new ConcurrentHashMap<String, ReentrantLock>();
      
   /**
    * @param extensionService source of the registered plugins
    */
   public I18nManagerImpl(ExtensionService extensionService) {
      _extensionService = extensionService;
      
      // The default locale's lock exists from the start; other locales get theirs lazily in
      // getLock.
      _locksByLocale.put(ResourceUtil.DEFAULT_LOCALE.toString(), new ReentrantLock());
   }
   
   public void initialize() {
      // Publishes this instance through a static field of ExtensionObjectParser, so code there
      // reaches this manager once initialize has run.
      ExtensionObjectParser.i18nManager = this;
   }
   
   
   public void loadResources(Locale locale) {
      locale = getLocale(locale);
      String localeAsString = locale.toString();

      ReentrantLock lock = getLock(localeAsString);
      lock.lock();
      try {
         loadResourcesInternal(locale);
      } catch (Exception e) {
         _logger.error(e);
      } finally {
         lock.unlock();
      }
   }
   
   /**
    * Loads any missing plugin resources under the locale's lock, then returns the cached map for
    * the locale. Returns null if loading failed before the locale's map was created, for example
    * when getPluginInfos throws on the first request.
    */
   @Override
   public Map<String, Map<String, String>> getResourceMap(Locale locale) {
      locale = getLocale(locale);
      String localeAsString = locale.toString();
      ReentrantLock lock = getLock(localeAsString);
      Map<String, Map<String, String>> localeSpecificResourceMap = null;
      lock.lock();
      try {
         loadResourcesInternal(locale);
         localeSpecificResourceMap = _resourcesByBundleByLocales.get(localeAsString);
      } catch (Exception e) {
         _logger.error(e);
      } finally {
         lock.unlock();
      }
      return localeSpecificResourceMap;
   }
   
   private void loadResourcesInternal(Locale locale) throws Exception {
      
      locale = getLocale(locale);
      
      final String localeAsString = locale.toString();
      
      PluginInfo[] plugins = _extensionService.getPluginInfos();
      
      List<IdVersionPair> processedPlugins = null;
      
      // For a cached locale the work is skipped unless some current plugin is not yet processed;
      // plugins that were removed do not cause a reload.
      if (_resourcesByBundleByLocales.containsKey(localeAsString)) {
      
         processedPlugins = _processedPluginsByLocale.get(localeAsString);
         
         if (!checkIfResourcesStale(plugins, processedPlugins)) {
            return;
         }
      }
      
      Map<String, Map<String, String>> resourceMapForLocale  
               = _resourcesByBundleByLocales.get(localeAsString);
      
      // First request for this locale: the map and the processed list are created and registered
      // together, so later calls find both.
      if (resourceMapForLocale == null) {
         resourceMapForLocale = new ConcurrentHashMap<String, Map<String,String>>();
         
         _resourcesByBundleByLocales.put(localeAsString, resourceMapForLocale);
         
         processedPlugins = new ArrayList<IdVersionPair>();
         
         _processedPluginsByLocale.put(localeAsString, processedPlugins);
      } 
      
      for (PluginInfo plugin : plugins) {
         if (!processedPlugins.contains(plugin.getPluginRef())) {
            loadResourcesForPlugin(plugin, locale, processedPlugins, 
                     resourceMapForLocale);
         }
      }
   }
   
   private void loadResourcesForPlugin(PluginInfo plugin, Locale locale, 
            List<IdVersionPair> processedPlugins, 
            Map<String, Map<String, String>> resourceMapForLocale) { 
      
      //parse plugin resource xml and check if loc info is defined
      processPluginResourceInfo(plugin);
      
      ResourceInfo xmlInfo = plugin.getResourceInfo();
      
      // Resource info is missing when the plugin has no resource XML or parsing failed; bundle
      // names stay null when none were given and there is no default bundle. The plugin is still
      // marked processed so it is not retried for this locale.
      if (xmlInfo == null || xmlInfo.resourceBundleNames == null) {
         //owner of this plugin has not provided resource info. 
         //defaults to not use any loc resources from this plugin
         processedPlugins.add(plugin.getPluginRef());
         return;
      }
      
      String baseBundleUrl = getBaseBundleUrl(plugin);
      
      for (String bundleName : xmlInfo.resourceBundleNames) {
         // The bundle path is the base URL plus the bundle name, given to
         // LocalizationMessageSource to get the properties for the locale.
         String bundleUrl = baseBundleUrl + bundleName; 
         LocalizationMessageSource lms = new LocalizationMessageSource(bundleUrl);
         Properties loadedProps = lms.getProperties(locale);
         // The properties are copied into a String map through a raw cast; an existing entry with
         // the same bundle name is replaced.
         resourceMapForLocale.put(bundleName, new HashMap<String, String>((Map) loadedProps));
      }
      
      processedPlugins.add(plugin.getPluginRef());
   }
   
   /**
    * When two threads ask for a new locale at once, putIfAbsent keeps the lock stored first and
    * both use it, so a locale never ends up with two locks.
    */
   private ReentrantLock getLock(String locale) {
      ReentrantLock existing = _locksByLocale.get(locale);
      if (existing == null) {
         existing = new ReentrantLock();
         ReentrantLock oldExisting = _locksByLocale.putIfAbsent(locale, existing);
         if (oldExisting != null) {
            //we had a concurrent request for the same lock, hence
            //use the old lock
            existing = oldExisting;
         }
      }
      return existing;
   }
   
   
   /**
    * Strips plugin.xml from the manifest URL and appends baseUrl with a trailing slash:
    * plugins/a/plugin.xml with baseUrl locales gives plugins/a/locales/, while a null or empty
    * baseUrl gives plugins/a/. String.replace removes every occurrence of plugin.xml.
    */
   private static String getBaseBundleUrl(PluginInfo info) {
      ResourceInfo xmlInfo = info.getResourceInfo();
      //resource bundle files relative to the basepath containing plugin.xml
      String baseBundleUrl = info.getManifestUrl().toString().replace("plugin.xml", "");
      if (!StringUtil.isNullOrEmpty(xmlInfo.baseUrl)) {
         baseBundleUrl = baseBundleUrl + xmlInfo.baseUrl;
         if (!xmlInfo.baseUrl.endsWith("/")) {
            baseBundleUrl = baseBundleUrl + "/";
         }
      }
      return baseBundleUrl;
   }
   
   /**
    * Returns true as soon as one current plugin reference is missing from the processed list.
    */
   private boolean checkIfResourcesStale(PluginInfo[] plugins, List<IdVersionPair> processedPlugins) {
      
      for (PluginInfo plugin : plugins) {
         if (!processedPlugins.contains(plugin.getPluginRef())) {
            return true;
         }
      }
      
      return false;
      
   }
   
   private Locale getLocale(Locale locale) {
      if (locale == null) {
         locale = ResourceUtil.DEFAULT_LOCALE;
      }
      return locale;
   }
   
   /**
    * Creates and sets ResourceInfo on plugin based on resource.xml
    * @param plugin (assumed to be not null)
    */
   private void processPluginResourceInfo(PluginInfo plugin) {
      // A stored result is reused, so the XML is not parsed again; after a failed parse the info
      // stays null and a later load for another locale parses again.
      if (plugin.getResourceInfo() != null) {
         return;
      }
      parsePluginResourceXml(plugin.getResourceXml(), plugin);
   }
   
   /**
    * Parses the DOM produced from resource.xml and converts it to {@code ResourceInfo} xml-bean.
    * @param doc
    * @param plugin -- receives the parsed ResourceInfo, must not be null
    */
   private void parsePluginResourceXml(Document doc, PluginInfo plugin) {
      
      // Without a DOM the plugin keeps no resource info and gets no bundles.
      if (doc == null) {
         return;
      }
      
      try {
         JAXBContext jc = JAXBContext.newInstance(ResourceInfo.class);
         Unmarshaller unmarshaller = jc.createUnmarshaller();
         DOMSource domSource = new DOMSource(doc);
         ResourceInfo xmlBeanObject = (ResourceInfo) unmarshaller.unmarshal(domSource);
         
         // With a default bundle, a missing or empty name list, or a first name that is empty or
         // whitespace only, is replaced by the default bundle alone; an explicit baseUrl is kept,
         // otherwise locales/ is used. Parse errors are logged and leave the info unset.
         if (plugin.getDefaultBundle() != null) {
            if (ArrayUtil.isNullOrEmpty(xmlBeanObject.resourceBundleNames) 
                     || xmlBeanObject.resourceBundleNames[0].matches("[\\s]*")) {
               
               xmlBeanObject.resourceBundleNames = 
                        new String[] { plugin.getDefaultBundle() };
               if (xmlBeanObject.baseUrl == null) {
                  //to support older default bundle internationalization, we must 
                  //use locales/ relative to plugin.xml as baseurl
                  xmlBeanObject.baseUrl = "locales/";
               }
               _logger.info("Converted plugin " + plugin.getId() + " to use resource bundle " + plugin.getDefaultBundle());
            }
         }
         plugin.setResourceInfo(xmlBeanObject);
      } catch (Exception e) {
         _logger.error("Error when parsing resource xml for plugin - "
                  + plugin.getId() , e);
      }
   }
   
}
