package com.vmware.h5.sdk.plugin.migration.utils;

import com.vmware.h5.sdk.plugin.migration.PluginMigratorConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helpers for reading plugin.xml and plugin-package.xml. Each one takes only the direct
 * child elements of the given element, and returns null (not an exception) for a null element or
 * a missing child.
 */
public class XmlUtils {

   public static Document getDocumentForFile(final File file)
         throws ParserConfigurationException, SAXException, IOException {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
   }

   /**
    * @return the attribute's value, or null when the element or the attribute is missing.
    */
   public static String getAttributeValue(final Element element, final String attributeName) {
      if (element == null || !element.hasAttribute(attributeName)) {
         return null;
      }
      return element.getAttribute(attributeName);
   }

   /**
    * @return the first child element with this name.
    */
   public static Element getChildElement(final Element element, final String childName) {
      List<Element> children = getChildElements(element, childName);
      return children.isEmpty() ? null : children.get(0);
   }

   /**
    * @return the child elements with this name, in document order; empty for a null element.
    */
   public static List<Element> getChildElements(final Element element, final String childName) {
      List<Element> children = new ArrayList<>();
      if (element != null) {
         for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && childName.equals(node.getNodeName())) {
               children.add((Element) node);
            }
         }
      }
      return children;
   }

   /**
    * @return the trimmed text of the first child element with this name.
    */
   public static String getChildElementNodeValue(final Element element, final String childName) {
      return getText(getChildElement(element, childName));
   }

   /**
    * Follows the path of child names, taking the last child of each name at every step.
    */
   public static Element getLastChildElementNode(final Element element, final String... path) {
      Element current = element;
      for (String childName : path) {
         List<Element> children = getChildElements(current, childName);
         if (children.isEmpty()) {
            return null;
         }
         current = children.get(children.size() - 1);
      }
      return current;
   }

   /**
    * @return the trimmed text of the element that getLastChildElementNode finds.
    */
   public static String getLastChildElementNodeValue(final Element element, final String... path) {
      return getText(getLastChildElementNode(element, path));
   }

   /**
    * Groups the extension elements of the plugin by the text of their extendedPoint, in document
    * order.
    */
   public static Map<String, List<Element>> getExtensionPointNameToChildExtensionElementsMap(
         final Element docElement) {
      Map<String, List<Element>> extensionsMap = new LinkedHashMap<>();
      for (Element extension : getChildElements(docElement, PluginMigratorConstants.EXTENSION)) {
         String extensionPoint = getChildElementNodeValue(extension,
               PluginMigratorConstants.EXTENDED_POINT);
         if (extensionPoint != null) {
            extensionsMap.computeIfAbsent(extensionPoint, k -> new ArrayList<>()).add(extension);
         }
      }
      return extensionsMap;
   }

   /**
    * Groups the templateInstance elements of the plugin by the value of their "namespace"
    * variable, in document order.
    */
   public static Map<String, List<Element>> getTemplateInstancesGroupedByNamespace(
         final Element docElement) {
      Map<String, List<Element>> templateInstancesMap = new LinkedHashMap<>();
      for (Element templateInstance : getChildElements(docElement, "templateInstance")) {
         String namespace = null;
         for (Element variable : getChildElements(templateInstance, "variable")) {
            if ("namespace".equals(variable.getAttribute("name"))) {
               namespace = variable.getAttribute("value");
            }
         }
         templateInstancesMap.computeIfAbsent(namespace, k -> new ArrayList<>())
               .add(templateInstance);
      }
      return templateInstancesMap;
   }

   private static String getText(final Element element) {
      return element == null ? null : element.getTextContent().trim();
   }
}
