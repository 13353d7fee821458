/*
 * Keeps, for the whole process, the signpost display texts loaded from plugin packages, grouped by
 * locale, and a map from signpost key to help topic. Deploy and undeploy events call
 * processSignPostsFromPackage, which walks the package's help/signpost directory, parses each .xml
 * file found, and merges or removes each locale's entries and topics. Lookups go through
 * getSignpostData, which asks ResourceBundle for a bundle through SignpostResourceControler, whose
 * newBundle reads the locale map this enum exposes. Both maps are plain HashMaps shared by the
 * loading path and the lookup path.
 */
package com.vmware.vise.help.signpost;

import com.vmware.vise.util.XMLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Signpost manager to hold all the signpost translations
 */
public enum SignpostManager {
   /**
    * The single enum constant, so the listener, the service and the resource control all use one
    * set of maps.
    */
   INSTANCE;

   private static final Log _logger = LogFactory
         .getLog(SignpostManager.class);

   private static final String HELP_DIR = "help";
   private static final String SIGNPOST_DIR = "signpost";
   private static final String SIGNPOSTS_TAG = "signposts";
   private static final String SIGNPOSTS_LANG_ATTR = "lang";
   private static final String ID_ATTR = "id";
   private static final String TOPIC_ATTR = "moreinfo";
   private static final String PRODUCT_ATTR = "componentName";
   private static final String VERSION_ATTR = "componentVersion";

   // locale properties map.
   private Map<Locale, Properties> _propertiesByLocale = new HashMap<>();
   // signpost key to help topic map
   private Map<String, String> _topicByKey = new HashMap<>();

   /**
    * Passed to every getBundle call so that bundles are built by its newBundle from
    * _propertiesByLocale.
    */
   private SignpostResourceControler _control = new SignpostResourceControler();

   /**
    * Returns the live map, not a copy; SignpostResourceControler reads a locale's Properties from
    * it when it builds a bundle.
    */
   Map<Locale, Properties> getLocaleProperties() {
      return _propertiesByLocale;
   }

   Map<String, String> getTopicByKey() {
      return _topicByKey;
   }

   /**
    * @param key signpost key
    * @param locale locale of the display text
    * @return signpost data
    */
   public SignpostData getSignpostData(String key, Locale locale) {
      // The display text falls back to the key itself, and helpContextId is null when no topic was
      // registered for the key.
      SignpostData sd = new SignpostData();
      sd.displayText = getSignPostDisplayText(key, locale);
      sd.helpContextId = getTopic(key);
      return sd;
   }

   private String getSignPostDisplayText(String key, Locale locale) {
      try {
         // Any failure, such as no properties for the locale or getString not finding the key, is
         // logged at info level and the key is returned as the text.
         ResourceBundle bundle = ResourceBundle.getBundle(
               SignpostResourceControler.BUNDLE_NAME, locale, _control);
         return bundle.getString(key);
      } catch (Exception e) {
         _logger.info("Could not find display text for " + locale
               + " and key " + key, e);
         return key;
      }
   }

   private String getTopic(String key) {
      return _topicByKey.get(key);
   }

   /**
    * Process signposts from the plugin packages
    *
    * @param pluginPackagePath plugin package root path of a package
    * @param add true to add the signposts, false to remove them
    * @throws Exception
    */
   public void processSignPostsFromPackage(File pluginPackagePath, boolean add)
         throws Exception {
      // A null or non-existent package path is ignored, and only <package>/help/signpost is
      // scanned.
      if (pluginPackagePath != null && pluginPackagePath.exists()) {
         File signpost = getSignPostDir(pluginPackagePath);
         if (signpost.exists() && signpost.isDirectory()) {
            processSignPostFromDirectory(signpost, add);
         }
      }
   }

   private void processSignPostFromDirectory(File dir, boolean add) {
      if (dir.exists() && dir.isDirectory()) {
         File[] childFiles = dir.listFiles();
         if (childFiles == null || childFiles.length == 0) {
            return; // Returns null if this file is not a directory
         }
         // Subdirectories are walked recursively, so .xml files at any depth are read; a parse
         // error in one file is logged at debug level and the walk goes on.
         for (File child : childFiles) {
            if (child.isDirectory()) {
               processSignPostFromDirectory(child, add);
            } else if (child.getName().endsWith(".xml")) {
               try {
                  processSignpostXml(child, add);
               } catch (Exception e) {
                  _logger.debug("Error parsing xml", e);
               }
            }
         }
      }
   }

   /**
    * Merges into the locale's existing set, so a key loaded again from a later file replaces the
    * earlier text.
    */
   private void addSignPostProperties(Locale locale, Properties newProp) {
      _logger.debug("Adding signpost properties for " + locale);
      Properties properties = _propertiesByLocale.get(locale);
      if (properties == null) {
         properties = new Properties();
      }
      properties.putAll(newProp);
      // The put matters for a locale seen for the first time; for a known locale it stores the
      // same object again.
      _propertiesByLocale.put(locale, properties);
   }

   private void removeSignPostProperties(Locale locale, Properties newProp) {
      if (newProp == null || newProp.size() == 0) {
         return;
      }

      Properties properties = _propertiesByLocale.get(locale);
      if (properties == null || properties.size() == 0) {
         return;
      }

      // Entries are removed by key alone, whatever their current text, and the locale stays in the
      // map even when its set becomes empty.
      Iterator<Object> iter = newProp.keySet().iterator();
      while (iter.hasNext()) {
         properties.remove(iter.next());
      }
   }

   private void processSignpostXml(File spxml, boolean add) throws Exception {
      _logger.debug("Loading signpost xml " + spxml);
      // Load the xml document
      Document doc = XMLUtil.loadXmlFile(spxml.toURI().toURL());
      // getElementsByTagName finds signposts elements at any depth, so one file may carry several
      // locales.
      NodeList signPostsList = doc
            .getElementsByTagName(SIGNPOSTS_TAG);
      // process each signpost
      for (int i = 0; i < signPostsList.getLength(); i++) {
         Node signPosts = signPostsList.item(i);
         NamedNodeMap attrs = signPosts.getAttributes();
         String lang = getAttributeValue(attrs, SIGNPOSTS_LANG_ATTR);
         String product = getAttributeValue(attrs, PRODUCT_ATTR);
         String version = getAttributeValue(attrs, VERSION_ATTR);

         // For example "en_US" becomes language en, country US; this Locale must equal the one
         // later passed to getSignpostData, because newBundle looks up the map by exact key.
         Locale locale = StringUtils.parseLocaleString(lang);
         _logger.debug("Signposts for locale " + locale);
         // Child nodes include whitespace text between elements; only the elements are taken.
         NodeList signPostList = signPosts.getChildNodes();
         // Building the properties also adds or removes topics in _topicByKey, before the
         // properties are merged or removed below.
         Properties prop = getNodeProperties(signPostList, product, version,
               add);
         _logger.debug("Signpost length : " + signPostList.getLength());
         if (add) {
            addSignPostProperties(locale, prop);
         } else {
            removeSignPostProperties(locale, prop);
         }
      }
   }

   private Properties getNodeProperties(NodeList signPostList, String product,
         String version, boolean add) {
      Properties prop = new Properties();
      for (int j = 0; j < signPostList.getLength(); j++) {
         Node signPost = signPostList.item(j);
         // Every element child counts as a signpost; its tag name is not checked.
         if (signPost.getNodeType() != Node.ELEMENT_NODE) {
            continue;
         }
         _logger.debug(j + " Signpost " + signPost.getTextContent());

         NamedNodeMap spAtts = signPost.getAttributes();
         String id = getAttributeValue(spAtts, ID_ATTR);

         // For example product "demo", id "intro" and version "2" give "demo.intro.2"; a missing
         // attribute shows up as the text "null" through string concatenation.
         String key = product + "." + id + "." + version;

         StringBuffer sb = new StringBuffer();
         NodeList spChildList = signPost.getChildNodes();
         // The value is the signpost's inner markup: all children, nested elements included, are
         // serialized and joined, and the element's own tag is left out.
         for (int k = 0; k < spChildList.getLength(); k++) {
            sb.append(getNodetoXml((spChildList.item(k))));
         }
         String value = sb.toString();

         _logger.debug(key + " Sign post text value " + value);
         prop.put(key, value);

         // Only signposts with a moreinfo attribute change the topic map; on removal that same key
         // is dropped.
         String topic = getAttributeValue(spAtts, TOPIC_ATTR);
         if (topic != null) {
            _logger.debug(key + "Topic is " + topic);
            if (add) {
               _topicByKey.put(key, topic);
            } else {
               _topicByKey.remove(key);
            }
         }
      }
      return prop;
   }

   /**
    * Returns null when the map, the attribute name or the attribute itself is absent.
    */
   private String getAttributeValue(NamedNodeMap nodeMap, String attribute) {
      if (nodeMap == null || attribute == null) {
         return null;
      }
      Node node = nodeMap.getNamedItem(attribute);
      if (node == null) {
         return null;
      }
      return node.getNodeValue();
   }

   /**
    * Text nodes give their text, attribute nodes name=value, elements a tag with attributes and
    * their children serialized recursively, and any other node type, such as a comment, an empty
    * string.
    */
   private String getNodetoXml(Node node) {
      if (node == null) {
         return "";
      }
      if (node.getNodeType() == Node.TEXT_NODE) {
         return node.getTextContent();
      } else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
         return node.getNodeName() + "=" + node.getNodeValue();
      }

      StringBuffer sb = new StringBuffer();
      if (node.getNodeType() == Node.ELEMENT_NODE) {
         sb.append("<").append(node.getNodeName());
         if (node.hasAttributes()) {
            NamedNodeMap attrs = node.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
               // The attribute node is appended through String.valueOf, not through getNodetoXml.
               sb.append(" ").append(attrs.item(i));
            }
         }
         if (node.hasChildNodes()) {
            sb.append(">");
            NodeList childList = node.getChildNodes();
            for (int j = 0; j < childList.getLength(); j++) {
               sb.append(getNodetoXml((childList.item(j))));
            }
            sb.append("</" + node.getNodeName() + ">");
         } else {
            // An element without children is written self-closing, for example <br/>.
            sb.append("/>");
         }
         return sb.toString();
      } else {
         return "";
      }
   }

   /**
    * Only builds the path; the caller checks that it exists and is a directory.
    */
   private File getSignPostDir(File pluginPackageFile) {
      File result = new File(pluginPackageFile, HELP_DIR);
      result = new File(result, SIGNPOST_DIR);
      return result;
   }
}
