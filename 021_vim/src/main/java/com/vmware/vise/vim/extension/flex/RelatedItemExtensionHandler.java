/*
 * Rewrites a related-item extension element as extension XML. The output is wrapped in an
 * `extension` element carrying the root's id and the given extension point. Inside `object`, every
 * `RelationSpec` under `relationSpecs` becomes its own `relationSpecs` element. In each spec,
 * `icon` children go through `transformIconElement` and all other children are copied unchanged.
 * Every other child of `object` and of the root is copied through `appendElement`.
 */
package com.vmware.vise.vim.extension.flex;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RelatedItemExtensionHandler extends DefaultExtensionHandler {
   
   private final static RelatedItemExtensionHandler _instance = new RelatedItemExtensionHandler();
   
   private RelatedItemExtensionHandler(){
      
   }
   
   public static RelatedItemExtensionHandler getInstance(){
      return _instance;
   }

   @Override
   public String handle(String id, Element rootElement) {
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
            DefaultExtensionHandler.appendElement(node, buffer);
         }
      }
      
      buffer.append("</extension>");
      return buffer.toString();
   }

   private void handleObjectElement(Node node, StringBuffer buffer) {
      buffer.append("<object>");
      Node childNode = null;
      NodeList nodeList = node.getChildNodes();
      for(int i=0; i< nodeList.getLength(); i++){
         childNode = nodeList.item(i);
         String nodeName = childNode.getNodeName();
         if(nodeName.equals("relationSpecs")){
            Element currentElem = (Element)childNode;
            // `RelationSpec` elements are found at any depth below `relationSpecs`. The source
            // wrapper itself is not copied: each spec gets its own `relationSpecs` element, so two
            // specs give two sibling elements.
            NodeList domList = currentElem.getElementsByTagName("com.vmware.ui.relateditems.model.RelationSpec");
            for(int j=0; j< domList.getLength(); j++){
               buffer.append("<relationSpecs>");
               NodeList elemNodeList = domList.item(j).getChildNodes();
               for(int k=0; k< elemNodeList.getLength(); k++){
                  Node node2 = elemNodeList.item(k);
                  String name = node2.getNodeName();
                  // Only direct children of a spec named `icon` are transformed; everything else
                  // inside the spec is copied as it is.
                  if(name.equals("icon")){
                     this.transformIconElement((Element)node2, buffer);
                  }else{
                     DefaultExtensionHandler.appendElement(node2, buffer);
                  }
               }
               buffer.append("</relationSpecs>");
            }
         }else{
            DefaultExtensionHandler.appendElement(childNode, buffer);
         }
      }
      
      buffer.append("</object>");
   }
}
