/*
 * Builds a fixed function descriptor from a DOM node by reading the values of its name and expr
 * children and collecting the names listed under any includes children. All parsing happens in the
 * constructor, so the getters only return stored fields.
 */
package com.vmware.vise.search.metadata;

import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class FunctionDescriptorImpl implements FunctionDescriptor {

   private static final boolean REQUIRED = false;
   
   private final String _name;
   private final String _definition;
   private final String[] _referencedFunctions;
   
   public FunctionDescriptorImpl(Node functionNode) {
      ValidationUtil.paramsNotNull(functionNode);
      ChildNodeIndex childNodeIndex = new ChildNodeIndex(functionNode);
      _name = childNodeIndex.getStringValueFor("name", REQUIRED);
      _definition = childNodeIndex.getStringValueFor("expr", REQUIRED);
      
      _referencedFunctions = getIncludedFunctions(childNodeIndex);
   }

   @Override
   public String getName() {
      return _name;
   }

   @Override
   public String getDefinition() {
      return _definition;
   }

   @Override
   public String[] getReferencedFunctionNames() {
      return _referencedFunctions;
   }
   
   /**
    * Walks every includes node in document order and, within each one, looks only at direct
    * element children named function, taking their whole text content. Text nodes, comments and
    * other element names are skipped. With no includes nodes the result is an empty array, never
    * null. Example: includes blocks listing a, b and then c yield [a, b, c], and a name listed
    * twice appears twice.
    */
   private String[] getIncludedFunctions(ChildNodeIndex childIdx) {
      
      Collection<Node> includesNodes = childIdx.getNodes("includes");
      if (includesNodes.isEmpty()) {
         return new String[0];
      }
      
      List<String> functionNames = new ArrayList<String>();
      for (Node functionRefsNode : includesNodes) {
         NodeList childNodes = functionRefsNode.getChildNodes();
         for (int idx = 0; idx < childNodes.getLength(); idx++) {
            Node child = childNodes.item(idx);
            if (Node.ELEMENT_NODE == child.getNodeType()
                     && "function".equals(child.getNodeName())) {
               functionNames.add(child.getTextContent());
            }
         }
      }
      return functionNames.toArray(new String[functionNames.size()]);
   }

}
