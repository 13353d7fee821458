/*
 * Builds Java objects by reflection from a DOM element, matching each declared field to a
 * descendant element named after it. createObjectFromXml walks the fields: array fields go to
 * createPropertyArray, which finds item elements by type name and recurses for non-simple
 * component types. Other fields take the text found by getNodeValue, which createSimpleTypeValue
 * converts when a type element wraps it. The static map turns certain Java class names into the
 * tag names used for array items, and any other name is used unchanged.
 */
package com.vmware.vise.vim.data.adapters.iconslabels;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses a strongly typed XML.
 */
public class IconsLabelsPropertyParser {

   private static final Map<String, String> _javaActionscriptTypeMap;
   static {
      Map<String, String> theMap = new HashMap<String, String>();

      theMap.put("com.vmware.vise.vim.data.adapters.iconslabels.model.IconLabelSpec",
            "com.vmware.ui.objectrepresentation.model.IconLabelSpec");
      theMap.put(
            "com.vmware.vise.vim.data.adapters.iconslabels.model.ObjectRepresentationSpec",
            "com.vmware.ui.objectrepresentation.model.ObjectRepresentationSpec");
      theMap.put("com.vmware.vise.data.query.PropertyConstraint",
            "com.vmware.data.query.PropertyConstraint");
      theMap.put("com.vmware.vise.data.query.CompositeConstraint",
            "com.vmware.data.query.CompositeConstraint");

      _javaActionscriptTypeMap = Collections.unmodifiableMap(theMap);
   }

   @SuppressWarnings({"unchecked", "rawtypes"})
   public static <T> T createObjectFromXml(Element node, Class<T> type)
         throws InstantiationException, IllegalAccessException,
         ClassNotFoundException {
      // Needs an accessible no-arg constructor. Every declared non-static field is set, but inherited ones
      // are not. An object field with no matching element is set to null.
      T object = type.newInstance();
      Field[] fields = type.getDeclaredFields();
      for (Field field : fields) {
         if (Modifier.isStatic(field.getModifiers())) {
            continue;
         }
         field.setAccessible(true);

         String name = field.getName();
         Class fieldType = field.getType();

         if (fieldType.isArray()) {
            // A missing array element leaves the field null rather than an empty array.
            Object arr = createPropertyArray(node, fieldType, name);
            field.set(object, arr);
         } else {
            Object val = createProperty(node, fieldType, name);
            // Enum text must equal a constant name exactly, or Enum.valueOf throws
            // IllegalArgumentException.
            if (fieldType.isEnum() && val instanceof String) {
               field.set(object, Enum.valueOf(fieldType, (String) val));
            } else {
               field.set(object, val);
            }
         }
      }
      return object;
   }

   private static Object createPropertyArray(Element node, Class<?> type,
         String name) throws InstantiationException, IllegalAccessException,
         ClassNotFoundException {
      Class<?> arrayComponentType = type.getComponentType();
      if (arrayComponentType == null) {
         arrayComponentType = type;
      }

      // getElementsByTagName searches all descendants, so the first element with the field's name
      // in document order is used, even if it is nested deeper.
      Element arrayNode = (Element) node.getElementsByTagName(name).item(0);
      if (arrayNode == null) {
         return null;
      }

      String typeName =
            getActionscriptTypeName(arrayComponentType.getName());
      // Items are first looked up under the mapped full name, e.g. the model IconLabelSpec class
      // maps to its objectrepresentation name, and if none exist, under the simple name, e.g.
      // "IconLabelSpec" or "String".
      NodeList arrayNodeItems = arrayNode.getElementsByTagName(typeName);
      if (arrayNodeItems.getLength() == 0) {
         typeName =
               getActionscriptTypeName(arrayComponentType.getSimpleName());
         arrayNodeItems = arrayNode.getElementsByTagName(typeName);
      }
      Object arr = Array.newInstance(arrayComponentType,
            arrayNodeItems.getLength());

      for (int i = 0; i < arrayNodeItems.getLength(); i++) {
         Object value = null;
         // For a simple component, an item like <Integer>5</Integer> yields the text "5", which is
         // converted by the simple name; for int[] this gives Integer 5, which Array.set unboxes.
         if (isSimpleType(arrayComponentType.getSimpleName())) {
            value = getNodeValue(arrayNodeItems.item(i));
            if (value instanceof String) {
               value = createSimpleTypeValue(
                     arrayComponentType.getSimpleName(), (String) value);
            }
         } else {
            value = createObjectFromXml((Element) arrayNodeItems.item(i),
                  arrayComponentType);
         }
         Array.set(arr, i, value);
      }

      return arr;
   }

   private static Object createProperty(Element node, Class<?> type,
         String name) throws InstantiationException {
      NodeList nodeList = node.getElementsByTagName(name);
      if (nodeList.getLength() > 1 && type.isArray()) {
         throw new InstantiationException();
      }
      if (nodeList.getLength() == 0) {
         // A field with no matching element is set to null.
         return null;
      }
      return getNodeValue(nodeList.item(0));
   }

   private static String getActionscriptTypeName(String typeName) {
      if (_javaActionscriptTypeMap.containsKey(typeName)) {
         return _javaActionscriptTypeMap.get(typeName);
      }

      return typeName;
   }

   /**
    * Descends until it reaches a text node. If an element child is met on the way, it descends
    * into that element, and the text is converted using that element's name. For example,
    * <count><Integer>5</Integer></count> gives Integer 5, while <count>5</count> gives the String
    * "5". A node with no children, such as an empty element or a comment, gives null.
    */
   private static Object getNodeValue(Node node) {
      boolean ignoreNode = false;
      while (node.getNodeType() != Node.TEXT_NODE) {
         NodeList nodes = node.getChildNodes();
         // a node without children holds no text value
         if (nodes.getLength() == 0) {
            return null;
         }
         // When no child is an element, node ends on the last child, which ends the walk if it is
         // text.
         for (int i = 0; i < nodes.getLength(); i++) {
            node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
               ignoreNode = true;
               break;
            }
         }
      }

      String nodeValue = node.getNodeValue();
      if (!ignoreNode) {
         return nodeValue;
      }

      Node parent = node.getParentNode();
      if (parent.getNodeType() != Node.ELEMENT_NODE) {
         return nodeValue;
      }

      return createSimpleTypeValue(parent.getNodeName(), nodeValue);
   }

   /**
    * equalsIgnoreCase also accepts primitive names such as "long" or "boolean", and "int" and
    * "char" are listed for the two that differ from their wrapper names.
    */
   private static boolean isSimpleType(String type) {
      boolean isSimpleType = false;
      if ("Byte".equalsIgnoreCase(type)) {
         isSimpleType = true;
      } else if ("Short".equalsIgnoreCase(type)) {
         isSimpleType = true;
      } else if ("Integer".equalsIgnoreCase(type)
            || "int".equalsIgnoreCase(type)) {
         isSimpleType = true;
      } else if ("Long".equalsIgnoreCase(type)) {
         isSimpleType = true;
      } else if ("Float".equalsIgnoreCase(type)) {
         isSimpleType = true;
      } else if ("Double".equalsIgnoreCase(type)) {
         isSimpleType = true;
      } else if ("Boolean".equalsIgnoreCase(type)) {
         isSimpleType = true;
      } else if ("Character".equalsIgnoreCase(type)
            || "char".equalsIgnoreCase(type)) {
         isSimpleType = true;
      } else if ("String".equalsIgnoreCase(type)) {
         isSimpleType = true;
      }

      return isSimpleType;
   }

   /**
    * Numeric text that fails to parse throws NumberFormatException, and Boolean gives true only
    * for "true" in any case. Character gives a value only for exactly one character and null
    * otherwise. An unknown type name returns the text unchanged.
    */
   private static Object createSimpleTypeValue(String osType, String value) {
      Object o = null;
      if ("Byte".equalsIgnoreCase(osType)) {
         o = Byte.valueOf(value);
      } else if ("Short".equalsIgnoreCase(osType)) {
         o = Short.valueOf(value);
      } else if ("Integer".equalsIgnoreCase(osType)
            || "int".equalsIgnoreCase(osType)) {
         o = Integer.valueOf(value);
      } else if ("Long".equalsIgnoreCase(osType)) {
         o = Long.valueOf(value);
      } else if ("Float".equalsIgnoreCase(osType)) {
         o = Float.valueOf(value);
      } else if ("Double".equalsIgnoreCase(osType)) {
         o = Double.valueOf(value);
      } else if ("Boolean".equalsIgnoreCase(osType)) {
         o = Boolean.valueOf(value);
      } else if ("Character".equalsIgnoreCase(osType)
            || "char".equalsIgnoreCase(osType)) {
         if (value.length() == 1) {
            char c = value.charAt(0);
            o = Character.valueOf(c);
         }
      } else {
         o = value;
      }

      return o;
   }
}
