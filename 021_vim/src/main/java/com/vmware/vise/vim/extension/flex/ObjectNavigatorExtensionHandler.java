/*
 * Rewrites an object navigator extension element as extension XML. The output is wrapped in an
 * `extension` element carrying the root's id and the given extension point. `handle` sends the
 * `object` child to `handleObjectElement` and serializes the other children with `XMLUtil`. Inside
 * `object`, `countClass` becomes `nodeObjectType` and `icon` goes through `transformIconElement`.
 * `viewOpenedUponFocus` becomes a URL looked up in a static class-name table plus metadata entries
 * built by `handleMetadataEntry`. The table is filled once when the class loads and is only read
 * afterwards.
 */
package com.vmware.vise.vim.extension.flex;

import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.vim.extension.ScriptPluginUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides content transformation for object navigator extensions.
 */
public class ObjectNavigatorExtensionHandler extends DefaultExtensionHandler {
   private static final Log _logger = LogFactory.getLog(ObjectNavigatorExtensionHandler.class);
   
   private final static ObjectNavigatorExtensionHandler _instance = new ObjectNavigatorExtensionHandler();
   
   /**
    * Maps view class names to the HTML page paths written as `url`. Lookups trim the class name
    * first, so surrounding whitespace in the source does not matter.
    */
   private static Map<String, String> classNameToUrl = new HashMap<String, String>();
   
   private ObjectNavigatorExtensionHandler(){
   }
   
   public static ObjectNavigatorExtensionHandler getInstance(){
      return _instance;
   }
   
   public String handle(String id, Element rootElement){
      // If the root has no id attribute, `getAttributeNode` returns null and this line throws a
      // NullPointerException.
      String extId = rootElement.getAttributeNode("id").getNodeValue();
      StringBuffer buffer = new StringBuffer();
      buffer.append("<extension id='").append(extId).append("'>");
      buffer.append("<extendedPoint>").append(id).append("</extendedPoint>");
      
      NodeList nodeList = rootElement.getChildNodes();
      Node node = null;
      for(int i=0; i<nodeList.getLength(); i++){
         node = nodeList.item(i);
         String nodeName = node.getNodeName();
         if(nodeName.equals("object")){
            this.handleObjectElement(node, buffer);
         }else if(!nodeName.equals("extendedPoint")){
            try {
               String content = XMLUtil.xmlToString(node, true);
               buffer.append(content);
            } catch (IOException e) {
               _logger.error("Error in XMLUtil.xmlToString", e);
            }
         }
      }
      
      buffer.append("</extension>");
      return buffer.toString();
   }
   
   private void handleObjectElement(Node node, StringBuffer buffer){
      buffer.append("<object>");
      NodeList nodeList = node.getChildNodes();
      for(int i=0; i< nodeList.getLength(); i++){
         Node childNode = nodeList.item(i);
         String childNodeName = childNode.getNodeName();
         if(childNodeName.equals("countClass")){
            Element childTag = (Element)childNode;
            // The `countFor` value inside `countClass` becomes `nodeObjectType`; if it is null,
            // nothing is written for this child.
            String nodeVal = ScriptPluginUtil.getNodeValue(childTag, "countFor");
            if(nodeVal != null){
               buffer.append("<nodeObjectType>").append(nodeVal).append("</nodeObjectType>");
            }
         }else if(childNodeName.equals("viewOpenedUponFocus")){
            this.handleViewOpenedUponFocusElement((Element)childNode, buffer);
         }else if(childNodeName.equals("icon")){
            Element childTag = (Element)childNode;
            this.transformIconElement(childTag, buffer);
         }else{
            // Any other child, including whitespace text nodes, is copied through
            // `DefaultExtensionHandler.appendElement`.
            DefaultExtensionHandler.appendElement(childNode, buffer);
         }
      }
      buffer.append("</object>");
   }
   
   private void handleViewOpenedUponFocusElement(Element elem, StringBuffer buffer){
      buffer.append("<viewOpenedUponFocus>");
      
      //append url
      String className = null;
      // The `hasAttribute` check turns a missing attribute into null, because `getAttribute` would
      // return an empty string. The `className` child element below is then looked at only in that
      // case.
      className = elem.hasAttribute("className") ? elem.getAttribute("className") : null;
      if(className != null){
         // A class name not in the table is logged and gives no `url` element; the metadata is
         // still written.
         String url = classNameToUrl.get(className.trim());
         if(url == null){
            _logger.error("Can not find mapping for " + className);
         }else{
            buffer.append("<url>").append(url).append("</url>");
         }
      }
      //append metadata
      NodeList nodeList = elem.getChildNodes();
      for(int i=0; i< nodeList.getLength(); i++){
         Node node = nodeList.item(i);
         String nodeName = node.getNodeName();
         // A `className` child is used only while no class name is known. Once the attribute or an
         // earlier child has set it, later `className` children fall through to `appendElement`
         // and are copied unchanged.
         if(nodeName.equals("className") && className==null){
            className = node.getTextContent();
            String url = classNameToUrl.get(className==null? "" : className.trim());
            if(url == null){
               _logger.error("Can not find mapping for " + className);
            }else{
               buffer.append("<url>").append(url).append("</url>");
            }
         }else if(nodeName.equals("object")){
            // Only the first `root` element under the nested `object` is read. Each of its element
            // children, except `numLevels`, becomes one metadata entry.
            NodeList entryList = ((Element)node).getElementsByTagName("root");
            if(entryList != null && entryList.getLength() > 0){
               buffer.append("<metadata>");
               
               NodeList list = entryList.item(0).getChildNodes();
               for(int j=0; j< list.getLength(); j++){
                  Node entryNode = list.item(j);
                  if(entryNode.getNodeName().equals("numLevels")){
                     continue;
                  }
                  //only handle node-type
                  if(entryNode.getNodeType() != Element.ELEMENT_NODE){
                     continue;
                  }                  
                  this.handleMetadataEntry(entryNode, buffer);
               }
               
               buffer.append("</metadata>");
            }
         }else{
            DefaultExtensionHandler.appendElement(node, buffer);
         }
      }
      
      buffer.append("</viewOpenedUponFocus>");
   }
   
   private void handleMetadataEntry(Node entryNode, StringBuffer buffer){
      try{
         // The value is the first child node's value. For example, a child
         // `<vmType>VirtualMachine</vmType>` gives key `vmType` and value `VirtualMachine`. An
         // empty element makes `item(0)` null and throws before anything is appended, so that
         // entry is left out.
         String value = entryNode.getChildNodes().item(0).getNodeValue();
         buffer.append("<entry>");
         buffer.append("<key>").append(entryNode.getNodeName()).append("</key>");
         buffer.append("<value>").append(value).append("</value>");
         buffer.append("</entry>");
      }catch(Exception e){
         // The failure is logged with the entry name only, and processing continues with the next
         // entry.
         _logger.error("Error in handling entry: " + entryNode.getNodeName());
      }
   }

   static{
      // Runs once when the class is first loaded. Each `put` pairs a view class name with its
      // page; a name not listed here produces the "Can not find mapping" error at lookup.
      classNameToUrl.put("com.vmware.vsphere.client.views.inventory.viInventoryTreeView", 
            "resources/ui/views/viInventoryTreeView.html");
      classNameToUrl.put("com.vmware.ui.objectnavigator.views.CategoryNodeTreeView", 
            "resources/ui/views/objectnavigator/CategoryNodeTreeView.html");
      classNameToUrl.put("com.vmware.ui.objectnavigator.views.CategoryNodeListView", 
            "resources/ui/views/objectnavigator/CategoryNodeListView.html");
      classNameToUrl.put("com.vmware.vsphere.client.views.search.objectnavigator.SavedSearchesNodeView", 
            "resources/ui/views/SavedSearchesNodeView.html");
      classNameToUrl.put("com.vmware.vsphere.client.views.search.objectnavigator.SearchItemsNodeView", 
            "resources/ui/views/SearchItemsNodeView.html");
   }
}
