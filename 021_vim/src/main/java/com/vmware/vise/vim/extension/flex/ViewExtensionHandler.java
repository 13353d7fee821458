/*
 * Converts a view extension element into extension XML whose `object` has a fixed shape. It holds
 * the source `name`, a single Flex view page URL, the transformed `icon`, and one metadata entry
 * carrying the root's id under the key `extensionId`. Other children of the source `object` are
 * not carried over, while other children of the root are copied through `appendElement`. The
 * handler has no instance fields, and `getInstance` returns the one shared instance.
 */
package com.vmware.vise.vim.extension.flex;

import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.vim.extension.ScriptPluginUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides content transformation for view extensions.
 */
class ViewExtensionHandler extends DefaultExtensionHandler {
   private final static ViewExtensionHandler _instance = new ViewExtensionHandler();
   
   private ViewExtensionHandler(){
   }
   
   public static ViewExtensionHandler getInstance(){
      return _instance;
   }
   
   /**
    * Transforms a view extension into its extension XML, pointing the view
    * at the Flex view page.
    * 
    * @param id Extension point id
    * @param rootElement Extension XML document object
    * 
    * @return Transformed extension content
    */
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
            this.handleObjectElement(node, buffer, extId);
         }else if(!nodeName.equals("extendedPoint")){
            DefaultExtensionHandler.appendElement(node, buffer);
         }
      }
      
      buffer.append("</extension>");
      return buffer.toString();
   }
   
   private void handleObjectElement(Node node, StringBuffer buffer, String extensionId){
      Element rootElem = (Element)node;
      // A successful cast keeps a non-null node non-null, so this returns with no output only when
      // `node` itself is null.
      if(rootElem == null){
         return;
      }
      
      // A null name is appended as the text "null" by `StringBuffer.append`.
      String field = ScriptPluginUtil.getNodeValue(rootElem, "name");
      Element childTag = XMLUtil.getChildTag(rootElem, "icon");
      
      buffer.append("<object>");
      buffer.append("<name>").append(field).append("</name>");
      // Every view gets the same page URL; the views are told apart only by the `extensionId`
      // metadata entry below.
      buffer.append("<url>").append("resources/ui/views/flex/FlexView.html").append("</url>");
      if(childTag != null){
         this.transformIconElement(childTag, buffer);
      }
      
      //metadata
      buffer.append("<metadata>");
      buffer.append("<entry>");
      buffer.append("<key>").append("extensionId").append("</key>");
      // This value is the root's id attribute read in `handle`.
      buffer.append("<value>").append(extensionId).append("</value>");
      buffer.append("</entry>");
      buffer.append("</metadata>");
      
      buffer.append("</object>");
   }
}
