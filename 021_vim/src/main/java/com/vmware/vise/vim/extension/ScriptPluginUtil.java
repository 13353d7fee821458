/*
 * Static helpers for turning a parsed XML plugin file into usable values. They map plugin keys to
 * URLs per service, expand "*" host wildcards in URL templates, replace placeholder text, and
 * build "vendor.key.version" keys. They also read text and attributes from DOM elements and pick a
 * title matching the current locale, falling back to English and then to the first title.
 * InventoryMenuInfo and ActionSetInfo are plain holders with public fields and no behavior.
 */
package com.vmware.vise.vim.extension;

import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.scriptPlugin.ScriptPluginService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Utility class used for parsing xml plugin file.
 * It contains only static methods.
 *
 */
public class ScriptPluginUtil {
   private static final Log  _logger      = LogFactory
                                                .getLog(ScriptPluginUtil.class);

   /**
    * The stored key is the plugin's unique key followed directly by the service GUID, with no
    * separator, so one plugin can hold a different URL for each service.
    */
   public static void createExtensionToUrlMap(ScriptPluginService spService,
                                              VcService vcService,
                                              String pluginExtUniqueKey,
                                              String url) {
      // Map "extensionId + GUID" to url, where GUID is the vCenter identifier.
      String guidExtensionKey = pluginExtUniqueKey + vcService.getServiceGuid();
      spService.setProperty(guidExtensionKey, url);
   }

   public static String generateUrl(String urlTemplate, VcService vcService) {
      String resultUrl = null;
      if (urlTemplate != null) {
         // If the url starts with "http://*" or "https://*", then the "*" should be
         // replaced with the vCenter's hostname.
         if ((urlTemplate.length() > 7 && urlTemplate.charAt(7) == '*')
               || (urlTemplate.length() > 8 && urlTemplate.charAt(8) == '*')) {
            // The server URL supplies the host. Its port and path are not carried over, so any
            // port must come from the template text after the "*".
            String serverUrl = vcService.getServiceUrl();
            URL url;
            try {
               url = new URL(serverUrl);
            } catch (MalformedURLException e) {
               _logger.error("The url provided is malformed.");
               // A malformed server URL gives null rather than the raw template, so callers must
               // handle null even for a non-null template.
               return null;
            }
            //split the url in two parts
            String splitTemplate[] = urlTemplate.split("://\\*", -1);
            resultUrl = splitTemplate.length > 1
                  ? splitTemplate[0] + "://" + url.getHost() + splitTemplate[1] : urlTemplate;
         } else {
            resultUrl = urlTemplate;
         }
      }

      return resultUrl;
   }

   public static String replace(String scriptText, String oldData, String newData) {
      String replacedText = "";
      // If any argument is null, no replacement is made and the original scriptText is returned,
      // which may itself be null.
      if (scriptText != null && oldData != null && newData != null) {
         replacedText = scriptText.replace(oldData, newData);
      }

      if (replacedText == null || replacedText == "") {
         replacedText = scriptText;
      }

      return replacedText;
   }

   public static String getNodeFromDoc(Document doc, String nodeName) {
      String result = null;
      // Searches the whole document and uses only the first matching element.
      NodeList nodeList = doc.getElementsByTagName(nodeName);
      if (nodeList == null || nodeList.getLength() == 0) {
         return result;
      }
      Element nodeElem = (Element) nodeList.item(0);
      NodeList nodeChild = nodeElem.getChildNodes();
      // Returns the value of the element's first child, which is its text when the element starts
      // with a text node, or null when the element is empty.
      result = nodeChild.getLength() > 0 ? nodeChild.item(0).getNodeValue() : null;
      return result;
   }

   public static String createUniqueKey(String vendor,
                                        double version, String key) {
      // The version is appended as a double. Vendor "v", key "k" and version 2 give "v.k.2.0";
      // with no vendor, the result is "k.2.0".
      String uniqueKey = null;
      if (vendor != null) {
         uniqueKey = vendor + "." + key + "." + version;
      } else {
         uniqueKey = key + "." + version;
      }
      return uniqueKey;
   }

   public static String getTitle(Element definitionElem) {
      Locale locale = ResourceUtil.getLocale();

      // With no current locale, or no title elements, the lookup falls back to the English title.
      if (locale == null) {
         return getEnglishTitle(definitionElem);
      }

      NodeList titleList = definitionElem.getElementsByTagName(PluginConstants.TITLE_NODE);
      if (titleList == null || titleList.getLength() == 0) {
         return getEnglishTitle(definitionElem);
      }

      // Children of the first title element serve as the fallback when no title's locale attribute
      // matches the current language.
      NodeList title = ((Element) titleList.item(0)).
                         getChildNodes();
      for (int i = 0; i < titleList.getLength(); i++) {
         Element titleElem = (Element) titleList.item(i);

         // Titles without a locale attribute are skipped in this loop and can only be reached
         // through the first-title fallback.
         if (titleElem.hasAttribute(PluginConstants.LOCALE_ATTRIBUTE)) {
            Attr localeAttr =
                  titleElem.getAttributeNode(PluginConstants.LOCALE_ATTRIBUTE);
            String lang = localeAttr.getNodeValue();
            // Only the language part of the locale is compared, so every regional variant of a
            // language matches the same title.
            if (lang.equals(locale.getLanguage())) {
               return titleElem.hasChildNodes() ? titleElem.getFirstChild().getNodeValue() : null;
            }
         }
      }
      return title.getLength() > 0 ? title.item(0).getNodeValue() : null;
   }

   public static String getEnglishTitle(Element definitionElem) {
      String anotherTitle = null;
      NodeList titleList = definitionElem.getElementsByTagName(PluginConstants.TITLE_NODE);
      if (titleList == null || titleList.getLength() == 0) {
         return anotherTitle;
      }
      NodeList title = ((Element) titleList.item(0)).
                         getChildNodes();
      for (int i = 0; i < titleList.getLength(); i++) {
         Element titleElem = (Element) titleList.item(i);
         // Same search as getTitle but fixed to the "en" language. It also falls back to the first
         // title's text, whatever its locale.
         if (titleElem.hasAttribute(PluginConstants.LOCALE_ATTRIBUTE)) {
            Attr localeAttr = titleElem.getAttributeNode(PluginConstants.LOCALE_ATTRIBUTE);
            String lang = localeAttr.getNodeValue();
            if (lang.equals("en")) {
               return titleElem.hasChildNodes() ? titleElem.getFirstChild().getNodeValue() : null;
            }
         }
      }
      return title.getLength() > 0 ? title.item(0).getNodeValue() : null;
   }

   public static String getNodeValue(Element parentEl, String tagName) {
      // Null inputs return null instead of being passed to XMLUtil.
      if (parentEl == null || tagName == null) {
         return null;
      }
      // Reads only a direct child tag found by XMLUtil, not a match anywhere in the subtree.
      Element oEl = XMLUtil.getChildTag(parentEl, tagName);
      return getNodeValue(oEl);
   }

   public static String getNodeValue(Element tag) {
      return tag == null ? null : XMLUtil.getTagValue(tag);
   }

   public static String getNodeAttrValue(Element parentEl,
                                         String tagName, String attrName) {
      if (parentEl == null || tagName == null || attrName == null) {
         return null;
      }
      Element oEl = XMLUtil.getChildTag(parentEl, tagName);
      String attrValue = null;
      // A missing child tag gives null, the same as a missing attribute.
      if (oEl != null) {
         attrValue = XMLUtil.getAttribute(oEl, attrName);
      }

      return attrValue;
   }

   /**
    * Only logs an error naming the unsupported parent attribute and the supported extension
    * points; it does not throw, so the caller decides whether to skip the extension.
    */
   public static void logInvalidExtension(String ext, String pluginName) {
      StringBuilder errMessage = new StringBuilder();
      errMessage.append("Parent attribute '").append(ext).append("' in script plugin ").append(pluginName)
            .append(" is not supported by vSphere Web Client!")
            .append("\nThe supported extension points are: HomeView, InventoryMenus ")
            .append("and InventoryView.<object> where <object> is Cluster, Host, VirtualMachine, etc.")
            .append("\nSee the vSphere Client 4.1 Script Plugins documentation at")
            .append(" https://www.vmware.com/support/developer/vc-sdk/vcplugin/vSphere_Plugin_4_1_Technote.pdf");
      _logger.error(errMessage.toString());
   }

   /**
    * Mutable holder for one inventory menu entry.
    */
   public static class InventoryMenuInfo {
      public String key;
      public Element element;
      public Node node;
      public String display;
   }

   /**
    * Mutable holder for one action, including its display mode, URL and label.
    */
   public static class ActionSetInfo {
      public String uid;
      public String display;
      public String url;
      public String label;
      public Element element;
      public Node node;
   }
}
