/*
 * Turns an extension element into one extension XML fragment for each column container it holds,
 * joined with no wrapping element. `handle` reads the root's id and passes each direct `object`
 * child to `handleObjectElement`. That method numbers the `ColumnContainer` elements and chains
 * each one to the one before it through `precedingExtension`. `createExtension` builds a single
 * fragment from the container's first `ColumnDataSourceInfo`, and `parseRequestedProperties` fills
 * its property list. The handler has no instance fields, so the one shared instance returned by
 * `getInstance` serves every call.
 */
package com.vmware.vise.vim.extension.flex;

import com.vmware.vise.vim.extension.ScriptPluginUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ListColumnExtensionHandler extends DefaultExtensionHandler {
   private static final Log _logger = LogFactory.getLog(ListColumnExtensionHandler.class);
   
   private final static ListColumnExtensionHandler _instance = new ListColumnExtensionHandler();
   
   private ListColumnExtensionHandler() {
   }
   
   public static ListColumnExtensionHandler getInstance(){
      return _instance;
   }
   
   public String handle(String id, Element rootElement){
      // If the root has no id attribute, `getAttributeNode` returns null and this line throws a
      // NullPointerException.
      String extId = rootElement.getAttributeNode("id").getNodeValue();
      StringBuffer buffer = new StringBuffer();
      NodeList nodeList = rootElement.getChildNodes();
      for(int i=0; i< nodeList.getLength(); i++){
         Node node = nodeList.item(i);
         String nodeName = node.getNodeName();
         // Only direct children named `object` are used; whitespace text nodes and other children
         // add nothing to the output.
         if(nodeName.equals("object")){
            this.handleObjectElement(extId, id, (Element)node, buffer);
         }
      }
      return buffer.toString();
   }

   private void handleObjectElement(String extensionId, String id, 
         Element objectElem, StringBuffer buffer) {

      // `getElementsByTagName` searches all descendants in document order, so containers nested at
      // any depth are numbered in the order they appear.
      NodeList nodeList = objectElem.getElementsByTagName("com.vmware.ui.lists.ColumnContainer");
      if(nodeList==null || nodeList.getLength() <= 0)
         return;
      
      String precedingExtensionId = null;
      for(int i=0; i< nodeList.getLength(); i++){
         Element columnContainerElem = (Element)nodeList.item(i);
         // Numbering starts at 1, so an extension id `x` gives `x.column1`, `x.column2`, and so
         // on.
         String currentExtensionId = extensionId + ".column" + (i+1);
         buffer.append(createExtension(precedingExtensionId, currentExtensionId, 
               id, columnContainerElem));
         // The next column names this one as its predecessor, so `x.column2` gets
         // `precedingExtension` `x.column1`. The first column gets null.
         precedingExtensionId = currentExtensionId;
      }

   }
   
   private String createExtension(String precedingExtensionId, String extensionId, 
         String pointId, Element columnContainerElem) {
      
      StringBuffer buffer = new StringBuffer();
      buffer.append("<extension id='").append(extensionId).append("'>");
      buffer.append("<extendedPoint>").append(pointId).append("</extendedPoint>");
      // For the first column, `StringBuffer.append` of a null String writes the text "null" inside
      // `precedingExtension`.
      buffer.append("<precedingExtension>").append(precedingExtensionId).append("</precedingExtension>");

      buffer.append("<object>");
      
      //requested properties
      List<String> propList = new ArrayList<String>();
      String headerText = null;
      String field = null; //ignored
      String sortProperty = null;
      String exportProperty = null;
      // Only the first `ColumnDataSourceInfo` descendant is read. Without one, `headerText`,
      // `sortProperty` and `exportProperty` come out as empty elements and no
      // `requestedProperties` are written.
      NodeList nl = columnContainerElem.getElementsByTagName("com.vmware.ui.lists.ColumnDataSourceInfo");
      if(nl != null && nl.getLength() > 0){
         Element dataSourceInfo = (Element)nl.item(0);
         this.parseRequestedProperties(dataSourceInfo, propList);
         headerText = ScriptPluginUtil.getNodeValue(dataSourceInfo, "headerText");
         sortProperty = ScriptPluginUtil.getNodeValue(dataSourceInfo, "sortProperty");
         exportProperty = ScriptPluginUtil.getNodeValue(dataSourceInfo, "exportProperty");
      }

      //headerText
      buffer.append("<headerText>").append(headerText==null? "" : headerText).append("</headerText>");
      //field (Ignored)
      buffer.append("<field>").append(field==null? "" : field).append("</field>");
      
      //requestedProperties
      for(String property: propList){
         // Each property gets its own sibling `requestedProperties` element, so two properties
         // give two elements in a row.
         buffer.append("<requestedProperties>");
         buffer.append(property);
         buffer.append("</requestedProperties>");
      }
      //sortProperty
      buffer.append("<sortProperty>");
      buffer.append(sortProperty == null? "": sortProperty);
      buffer.append("</sortProperty>");
      //export
      buffer.append("<exportProperty>");
      buffer.append(exportProperty == null? "": exportProperty);
      buffer.append("</exportProperty>");
      
      buffer.append("</object>");
      
      
      buffer.append("</extension>");
      
      return buffer.toString();
   }
   
   private void parseRequestedProperties(Element dataSourceInfo, List<String> list){

      try {
         // Only the first `requestedProperties` descendant is read. Each of its element children
         // adds the value of its own first child node, normally its text.
         NodeList nl = dataSourceInfo.getElementsByTagName("requestedProperties");
         if (nl == null || nl.getLength() <= 0)
            return;

         Element requestedProperties = (Element) nl.item(0);
         nl = requestedProperties.getChildNodes();
         Node node = null;
         for (int i = 0; i < nl.getLength(); i++) {
            node = nl.item(i);
            // This skips the whitespace text nodes between the property elements.
            if (node.getNodeType() != Element.ELEMENT_NODE) {
               continue;
            }
            // An empty property element makes `item(0)` null, and the resulting
            // NullPointerException ends the loop. Properties already added stay in the list.
            list.add(node.getChildNodes().item(0).getNodeValue());
         }
      } catch (Exception e) {
         // The error is logged and swallowed, so the column fragment is still built from whatever
         // properties were collected.
         _logger.error(e);
      }
   }

}
