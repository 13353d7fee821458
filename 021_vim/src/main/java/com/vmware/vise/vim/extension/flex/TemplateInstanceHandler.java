package com.vmware.vise.vim.extension.flex;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides content transformation for template instance extensions.
 */
public class TemplateInstanceHandler extends DefaultExtensionHandler {

   /**
    * No shared instance; construction is limited to this package.
    */
   TemplateInstanceHandler(){
   }
   
   /**
    * Copies the root element and its children; a 'variable' child named 'icon'
    * has its icon attribute transformed instead of being copied as is.
    */
   @Override
   public String handle(String id, Element rootElement){
      // A null root yields empty content.
      if(rootElement == null){
         return "";
      }

      StringBuffer buffer = new StringBuffer();
      // The root element is reproduced around its children and closed after them.
      appendElementOnly(rootElement, null, buffer);

      NodeList nodeList = rootElement.getChildNodes();
      for(int i=0; i<nodeList.getLength(); i++){
         Node node = nodeList.item(i);
         String tagName = node.getNodeName();
         if(tagName.equals("variable")){
            Element currentElem = (Element)node;
            String currentVar = currentElem.getAttribute("name");
            // The name is matched after trimming. Other variables are copied unchanged.
            if(currentVar != null && currentVar.trim().equals("icon")){
               this.transformIconAttrInVarElement(currentElem, buffer);
               continue;
            }
         }
         this.appendElement(node, buffer);
      }

      this.appendCloseElement(rootElement, buffer);
      return buffer.toString();
   }
}
