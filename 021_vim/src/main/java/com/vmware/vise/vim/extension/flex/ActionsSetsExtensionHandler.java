/*
 * Converts one action-set extension from a plugin.xml into a series of action-spec extensions, as
 * XML text. handle reads the extension id and the first metadata element, then passes the first
 * object child to handleObjectElement, which emits one extension per ActionSpec found under it.
 * loadMetadata parses the metadata once: objectType becomes an applicableTargetTypes element
 * inside every emitted object, and metadataToXml renders the other entries once and appends them
 * after every object. Each spec's child elements are renamed, replaced or copied through the
 * helpers inherited from DefaultExtensionHandler.
 */
package com.vmware.vise.vim.extension.flex;

import com.vmware.vise.vim.extension.ScriptPluginUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ActionsSetsExtensionHandler extends DefaultExtensionHandler {
   /**
    * Spec child element names that are dropped from the output; any other unmatched child is
    * copied as it is.
    */
   private static final Set<String> IGNORED_LIST = new HashSet<String>();
   static {
      IGNORED_LIST.add("privateAction");
      IGNORED_LIST.add("category");
   }

   /**
    * A single stateless instance, registered by ExtensionHandlerFactory for vise.actions.sets.
    */
   private static final ActionsSetsExtensionHandler _instance =
         new ActionsSetsExtensionHandler();

   private ActionsSetsExtensionHandler() {
   }

   public static ActionsSetsExtensionHandler getInstance() {
      return _instance;
   }

   /**
    *
    * @param extensionPoint It's the extension point that this
    *           extension plug-in is extended.
    * @param extension It's the extension element in plug-in.xml
    * @return The transformed extension element.
    */
   @Override
   public String handle(String extensionPoint, Element extension) {
      Node idNode = extension.getAttributeNode("id");
      String extid = idNode.getNodeValue();

      // getElementsByTagName searches all descendants, so the first metadata element anywhere
      // under the extension is used; it stays null when there is none.
      Node metadataNode = null;
      NodeList metadataNodeList =
            extension.getElementsByTagName("metadata");
      if (metadataNodeList != null && metadataNodeList.getLength() > 0) {
         metadataNode = metadataNodeList.item(0);
      }

      StringBuffer buff = new StringBuffer();

      // transform object element
      NodeList objElements = extension.getChildNodes();
      // Only the first direct child named object is transformed, and the break skips any later
      // ones. With no object child the result is an empty string.
      for (int i = 0; i < objElements.getLength(); i++) {
         Node node = objElements.item(i);
         if (node.getNodeName().equals("object")) {
            handleObjectElement(node, buff, extid, metadataNode);
            break;
         }
      }
      return buff.toString();
   }

   private void handleObjectElement(Node object, StringBuffer buff,
                                    String extid, Node metadataNode) {
      // metadataMap and metadataBuff are built once and shared by all specs, so each emitted
      // extension carries the same metadata block.
      Map<String, String> metadataMap = new HashMap<String, String>();
      String applicableTargetType = loadMetadata(metadataNode, metadataMap);

      StringBuffer metadataBuff = new StringBuffer();
      if (!metadataMap.isEmpty()) {
         metadataToXml(metadataMap, metadataBuff);
      }

      Element objectElmt = (Element) object;
      NodeList actionspecs =
            objectElmt.getElementsByTagName("com.vmware.actionsfw.ActionSpec");

      // Each ActionSpec descendant gets a numbered id starting at 1. For extension id a.b with two
      // specs, the ids are a.b.actionSpec1 and a.b.actionSpec2.
      for (int i = 0; i < actionspecs.getLength(); i++) {
         NodeList actionspecChildNodes =
               actionspecs.item(i).getChildNodes();
         buff.append("<extension id='");
         buff.append(extid).append(".actionSpec").append((i + 1)).append("'>");
         buff.append("<extendedPoint>");
         buff.append("vise.actions.specs");
         buff.append("</extendedPoint>");

         buff.append("<object>");
         if (applicableTargetType != null) {
            appendElement("applicableTargetTypes",
                  applicableTargetType,
                  buff);
         }

         for (int j = 0; j < actionspecChildNodes.getLength(); j++) {
            Node node = actionspecChildNodes.item(j);
            String elementName = node.getNodeName();
            if (node.getNodeName().equals("icon")) {
               transformIconElement((Element) node, buff);
            }
            else if (elementName.equals("command")
                  || elementName.equals("delegate")
                  || elementName.equals("invokeEvent")) {
               // Each command, delegate or invokeEvent child writes one fixed invoker element, and
               // its own content is not carried over.
               appendInvoker(buff);
            } else if (elementName.equals("conditionalProperty")) {
               String propValue =
                     ScriptPluginUtil.getNodeValue((Element) node);
               appendElement("availabilityProperty", propValue, buff);
            } else if (!IGNORED_LIST.contains(elementName)) {
               appendElement(node, buff);
            }
         }
         buff.append("</object>");

         if (!metadataMap.isEmpty()) {
            buff.append(metadataBuff);
         }
         buff.append("</extension>");
      }
   }

   private void metadataToXml(Map<String, String> metadataMap,
                              StringBuffer metadataBuff) {
      metadataBuff.append("<metadata>");
      // Entries come out in HashMap iteration order, not in source order.
      for (Map.Entry<String, String> mapEntry : metadataMap.entrySet()) {
         appendElement(mapEntry.getKey(), mapEntry.getValue(), metadataBuff);
      }
      metadataBuff.append("</metadata>");
   }

   /**
    * Returns the objectType text, or null when the metadata or its objectType is absent. For every
    * other child that has content, the value of its first child node is stored under the child's
    * name, and a repeated name keeps the last value. Children with no child nodes, such as
    * whitespace text between elements, are skipped. Example: <objectType>T</objectType><k>v</k>
    * returns T and leaves the map as {k=v}.
    */
   private String loadMetadata(Node metadataNode,
                               Map<String, String> metadataMap) {
      String objectTypeValue = null;
      if (metadataNode != null) {
         NodeList metadataNodes = metadataNode.getChildNodes();
         for (int i = 0; i < metadataNodes.getLength(); i++) {
            Node child = metadataNodes.item(i);
            NodeList childNodes = child.getChildNodes();

            if (childNodes != null && childNodes.getLength() > 0) {
               // get the child node's chldNode node value
               String nodeValue = childNodes.item(0).getNodeValue();
               if (child.getNodeName().equals("objectType")) {
                  objectTypeValue = nodeValue;
               } else {
                  metadataMap.put(child.getNodeName(), nodeValue);
               }
            }
         }
      }
      return objectTypeValue;
   }

   private void appendInvoker(StringBuffer buff) {
      buff.append("<invoker>");
      buff.append("com.vise.actions.FlexActionInvoker");
      buff.append("</invoker>");
   }
}
