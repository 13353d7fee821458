/*
 * JAXB adapter that turns a constraint value read as a DOM node into a Java value. The first
 * child's element name picks the type (Int, Boolean or Array, otherwise String), and its text is
 * parsed. Marshalling returns the value unchanged.
 */
package com.vmware.vise.data.query;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropertyConstraintValueAdapter extends XmlAdapter<Object, Object> {
   private static final String TYPE_INTEGER = "Int";
   private static final String TYPE_BOOLEAN = "Boolean";
   private static final String TYPE_ARRAY = "Array";

   @Override
   public Object unmarshal(Object value) {
      // Values that are already bound, and so are not DOM nodes, are returned as they are.
      if (!(value instanceof Node)) {
         return value;
      }

      Node node = (Node) value;
      Node firstChild = node.getFirstChild();

      if (firstChild == null) {
         return null;
      }

      String nodeName = firstChild.getNodeName();
      Object constraintValue;

      // Names are compared ignoring case, so "array" also works. For example, a value node whose
      // first child is an int element containing "5" yields Integer 5.
      if (TYPE_ARRAY.equalsIgnoreCase(nodeName)) {
         constraintValue = parseArray(firstChild);
      } else {
         constraintValue = toPrimitiveValue(nodeName, firstChild.getTextContent());
      }

      return constraintValue;
   }

   @Override
   public Object marshal(Object value) throws Exception {
      // Values are passed through unchanged
      return value;
   }

   private Object toPrimitiveValue(String nodeName, String value) {
      if (TYPE_BOOLEAN.equalsIgnoreCase(nodeName)) {
         return Boolean.parseBoolean(value);
      } else if (TYPE_INTEGER.equalsIgnoreCase(nodeName)) {
         // Integer.parseInt throws NumberFormatException on non-numeric text. Boolean.parseBoolean
         // gives false for anything other than "true" in any case.
         return Integer.parseInt(value);
      }

      // Default to String
      return value;
   }

   private Object[] parseArray(Node node) {
      NodeList nodeList  = node.getChildNodes();

      List<Object> list = new ArrayList<Object>();

      for (int i = 0; i < nodeList.getLength(); i++) {
         Node nodeItem = nodeList.item(i);

         // Only element children are converted, so whitespace text between items is skipped. An
         // array holding an int element "1" and a boolean element "true" gives [1, true].
         if (Node.ELEMENT_NODE == nodeItem.getNodeType()) {
            Object o = toPrimitiveValue(nodeItem.getNodeName(), nodeItem.getTextContent());

            list.add(o);
         }
      }

      // Gives an empty array when the node has no element children.
      return list.toArray();
   }
}
