/*
 * Default handler that writes an extension element back out as XML text while rewriting icon
 * references. transform walks the element tree recursively. Icon elements are replaced by an icon
 * element whose text is the value with localization markers removed and icon- added in front.
 * Other elements are rebuilt with appendElementOnly and appendCloseElement, and non-element nodes
 * are serialized with XMLUtil. The static append helpers let subclasses and
 * H5VcFlexPluginTransformer build output piece by piece in a shared StringBuffer.
 */
package com.vmware.vise.vim.extension.flex;

import com.vmware.vise.util.XMLUtil;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class DefaultExtensionHandler implements ExtensionHandler {

   private static final Log _logger = LogFactory
         .getLog(DefaultExtensionHandler.class);

   /**
    * A regex for a literal #{; the backslash keeps the brace from being read as a quantifier.
    */
   private static final String ICON_TOKEN_PATTERN_PREFIX = "#\\{";

   private static final String ICON_TOKEN_PATTERN_SUFFIX = "\\}";

   @Override
   public String handle(String extensionPoint, Element extension) {

      if (extension == null) {
         return "";
      }

      StringBuffer buff = new StringBuffer();
      transform(extension, buff);
      return buff.toString();
   }

   /**
    * Reads the value attribute, which DOM returns as an empty string when it is absent, and writes
    * it as an escaped variable element. For value #{x} the output is <variable name='icon'
    * value='icon-x'/>.
    */
   protected void transformIconAttrInVarElement(Element iconElmt,
                                                StringBuffer buff) {

      String iconAttribute = iconElmt.getAttribute("value");
      iconAttribute = removeLocalize(iconAttribute);
      buff.append("<variable name='icon'")
            .append(" value='").append(StringEscapeUtils.escapeXml("icon-" + iconAttribute))
            .append("'").append("/>");
   }

   /**
    * When the icon has no child, nothing is appended, because reading the value throws before the
    * open tag is written; the error is logged and processing goes on.
    */
   protected void transformIconElement(Element icon, StringBuffer buff) {
      try {
         // currently, we assume that the only child is the text value.
         String value = icon.getChildNodes().item(0).getNodeValue();
         buff.append("<icon>");
         value = removeLocalize(value);
         buff.append("icon-" + value);
         buff.append("</icon>");
      } catch (Exception e) {
         _logger.error("Can not get the value of icon element:"
               + icon.getNodeName(), e);
      }
   }

   /**
    * Recursion is depth first, so each opening tag is matched by its closing tag after all of its
    * children. Icon elements are rewritten whole, and their children are not visited.
    */
   private void transform(Element element, StringBuffer buff) {
      if (element.getNodeName().equals("icon")) {
         transformIconElement(element, buff);
      } else {
         appendElementOnly(element, null, buff);
         NodeList childs = element.getChildNodes();
         for (int i = 0; i < childs.getLength(); i++) {
            Node child = childs.item(i);
            if (child.getNodeType() == Element.ELEMENT_NODE) {
               transform((Element) child, buff);
            } else {
               appendElement(child, buff);
            }
         }
         appendCloseElement(element, buff);
      }
   }

   /**
    * Strips every #{ and every } anywhere in the string, so #{a}b becomes ab; null becomes an
    * empty string.
    */
   private static String removeLocalize(String resource) {
      if (resource == null)
         return "";

      resource = resource.replaceAll(ICON_TOKEN_PATTERN_PREFIX, "");
      resource = resource.replaceAll(ICON_TOKEN_PATTERN_SUFFIX, "");
      return resource;
   }

   /**
    * On IOException nothing is appended and the error is only logged.
    */
   static void appendElement(Node node, StringBuffer buff) {
      try {
         buff.append(XMLUtil.xmlToString(node, true));
      } catch (IOException e) {
         _logger.error("Error in XMLUtil.xmlToString", e);
      }
   }

   /**
    * Writes only the opening tag, with the original attributes first and then newAttr. The caller
    * must close it with appendCloseElement. Values are written inside single quotes; original
    * attribute values are escaped, newAttr values are written as given.
    */
   static void appendElementOnly(Node node,
         Map<String, String> newAttr, StringBuffer buff) {
      buff.append("<").append(node.getNodeName());
      NamedNodeMap map = node.getAttributes();
      for (int i = 0; i < map.getLength(); i++) {
         Node attr = map.item(i);
         buff.append(" ");
         buff.append(attr.getNodeName()).append("='");
         buff.append(StringEscapeUtils.escapeXml(attr.getNodeValue())).append("'");
      }

      if (newAttr != null) {
         for (Map.Entry<String, String> entry : newAttr.entrySet()) {
            buff.append(" ");
            buff.append(entry.getKey()).append("='");
            buff.append(entry.getValue()).append("'");
         }
      }

      buff.append(">");

   }

   static void appendCloseElement(Node node, StringBuffer buff) {
      buff.append("</").append(node.getNodeName()).append(">");
   }

   /**
    * The value is appended without escaping, so any markup in it passes into the output.
    */
   static void appendElement(String nodeName, String nodeValue, StringBuffer buff) {
      buff.append("<").append(nodeName).append(">");
      buff.append(nodeValue);
      buff.append("</").append(nodeName).append(">");
   }

}
