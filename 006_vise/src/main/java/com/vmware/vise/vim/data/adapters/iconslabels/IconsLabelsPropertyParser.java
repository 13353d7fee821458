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
 * Builds objects from DOM elements by reflection, matching each declared field name to an element
 * tag name.
 */
public class IconsLabelsPropertyParser {

   /**
    * Maps Java class names to the element names used in the xml; names not listed are used
    * unchanged.
    */
   private static final Map<String, String> _javaActionscriptTypeMap;

   static {
      Map<String, String> hardCodedMap = new HashMap<String, String>();
      hardCodedMap.put("com.vmware.vise.vim.data.adapters.iconslabels.model.IconLabelSpec",
         "com.vmware.ui.objectrepresentation.model.IconLabelSpec");
      hardCodedMap.put(
         "com.vmware.vise.vim.data.adapters.iconslabels.model.ObjectRepresentationSpec",
         "com.vmware.ui.objectrepresentation.model.ObjectRepresentationSpec");
      hardCodedMap.put("com.vmware.vise.data.query.PropertyConstraint",
         "com.vmware.data.query.PropertyConstraint");
      hardCodedMap.put("com.vmware.vise.data.query.CompositeConstraint",
         "com.vmware.data.query.CompositeConstraint");

      _javaActionscriptTypeMap = Collections.unmodifiableMap(hardCodedMap);
   }

   /**
    * Recursively parses an xml element and creates a java object.
    * 
    * <pre>{@code
    *    // sample xml to create an IconLabelSpec object
    *    String xml = "<IconLabelSpec>" +
    *             "<iconId>vsphere.core.cluster.group</iconId>" +
    *             "<labelId>vsphere.core.folder.label</labelId>" +
    *             "</IconLabelSpec>";
    *
    *    Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    *
    *    IconLabelSpec is = IconsLabelsPropertyParser.createObjectFromXml(doc.getDocumentElement(),
    *             IconLabelSpec.class);
    * }</pre>
    * 
    * @param xml {@link Element} xml element that will be parsed.
    * @param clazz {@link Class} class of the object that will be created.
    * @return the object which class matching the passed {@code clazz}.
    * @throws InstantiationException If an object of the class for the javaType cannot be instantiated
    * @throws IllegalAccessException If a field of the created object cannot be accessed
    */
   @SuppressWarnings({"unchecked", "rawtypes"})
   public static <T> T createObjectFromXml(Element xml, Class<T> clazz)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException {
      // The class needs an accessible no-argument constructor.
      T createdObject = clazz.newInstance();

      // Only non-static fields declared on the class itself are filled; inherited fields are left
      // untouched.
      Field[] properties = clazz.getDeclaredFields();
      for (Field property : properties) {
         if (Modifier.isStatic(property.getModifiers())) {
            continue;
         }
         property.setAccessible(true);

         String propertyName = property.getName(); // java class property name
         Class<?> propertyType = property.getType(); // java class property class

         if (propertyType.isArray()) {
            Object fieldArray = createPropertyArray(xml, propertyType, propertyName);

            property.set(createdObject, fieldArray);
         } else {
            // An absent element yields null, which overwrites any field initializer such as an
            // empty string default; for a primitive field Field.set rejects the null with
            // IllegalArgumentException.
            Object fieldValue = createProperty(xml, propertyType, propertyName);

            // Enum values arrive as text and are matched by constant name; an unknown name makes
            // Enum.valueOf throw IllegalArgumentException.
            if (propertyType.isEnum() && fieldValue instanceof String) {
               property.set(createdObject, Enum.valueOf((Class<Enum>) propertyType,
                  (String) fieldValue));
            } else {
               property.set(createdObject, fieldValue);
            }
         }

      }

      return createdObject;
   }

   private static Object createPropertyArray(Element xml, Class<?> propertyType,
         String propertyName) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
      Class<?> fieldComponentType = propertyType.getComponentType();
      if (fieldComponentType == null) {
         // fall back to the property type itself
         fieldComponentType = propertyType;
      }

      // getElementsByTagName searches all descendants, so the first matching element at any depth
      // is used. With no match the field stays null rather than an empty array.
      Element xmlChild = (Element) xml.getElementsByTagName(propertyName).item(0);
      if (xmlChild == null) {
         return null;
      }

      String fieldComponentTypeName = getActionscriptTypeName(fieldComponentType.getName());

      NodeList fieldNodeList = xmlChild.getElementsByTagName(fieldComponentTypeName);

      // The lookup is tried with the mapped full class name first, then with the mapped simple
      // name.
      if (fieldNodeList.getLength() == 0) {
         // the naming convention of vsui properties is only last part of the complex
         // class name
         fieldComponentTypeName = getActionscriptTypeName(fieldComponentType.getSimpleName());
         fieldNodeList = xmlChild.getElementsByTagName(fieldComponentTypeName);
      }

      // The array length equals the number of matched elements, so a container with no matching
      // children yields a zero-length array.
      Object fieldArray =
            Array.newInstance(fieldComponentType, fieldNodeList.getLength());

      for (int i = 0; i < fieldNodeList.getLength(); i++) {
         Object fieldNodeValue = null;

         // Whether an item is read as text or built recursively depends on the field's component
         // type, whose simple name also converts the text.
         if (isSimpleType(fieldComponentType.getSimpleName())) {
            fieldNodeValue = getNodeValue(fieldNodeList.item(i));
            if (fieldNodeValue instanceof String) {
               fieldNodeValue = createSimpleTypeValue(
                     fieldComponentType.getSimpleName(), (String) fieldNodeValue);
            }
         } else {
            fieldNodeValue = createObjectFromXml((Element) fieldNodeList.item(i),
                  fieldComponentType);
         }

         Array.set(fieldArray, i, fieldNodeValue);
      }

      return fieldArray;
   }

   private static Object createProperty(Element xml, Class<?> propertyType, String propertyName)
         throws InstantiationException {
      NodeList fieldNodeList = xml.getElementsByTagName(propertyName);

      if (fieldNodeList.getLength() > 1 && propertyType.isArray()) {
         throw new InstantiationException();
      }

      if (fieldNodeList.getLength() == 0) {
         return null;
      }

      // Only the first match in document order is used; further matches are ignored.
      Node fieldNode = fieldNodeList.item(0);
      Object fieldValue = getNodeValue(fieldNode);

      return fieldValue;

   }

   private static String getActionscriptTypeName(String javaTypeName) {
      if (_javaActionscriptTypeMap.containsKey(javaTypeName)) {
         String actionscriptTypeName = _javaActionscriptTypeMap.get(javaTypeName);

         return actionscriptTypeName;
      }

      return javaTypeName;
   }

   /**
    * Descends to the first element child at each level, or else the last child, until a text node
    * is reached. When an element was descended into, that element's name picks the conversion:
    * <count><Integer>5</Integer></count> gives Integer 5. A node without children yields null.
    */
   private static Object getNodeValue(Node sourceNode) {
      boolean hasNestedNode = false;
      while (sourceNode.getNodeType() != Node.TEXT_NODE) {
         // descend into the first element child, or else the last child,
         // until a text node is reached
         NodeList sourceChildNodes = sourceNode.getChildNodes();
         if (sourceChildNodes.getLength() == 0) {
            // no text content to read
            return null;
         }

         for (int i = 0; i < sourceChildNodes.getLength(); i++) {
            Node child = sourceChildNodes.item(i);

            sourceNode = child;
            if (child.getNodeType() == Node.ELEMENT_NODE) {
               hasNestedNode = true;
               break;
            }
         }
      }
      String valueString = sourceNode.getNodeValue();
      // Text lying directly under the starting node is returned as a String.
      if (!hasNestedNode) {
         return valueString;
      }

      Node parentNode = sourceNode.getParentNode();
      if (parentNode.getNodeType() != Node.ELEMENT_NODE) {
         return valueString;
      }

      String parentNodeName = parentNode.getNodeName();
      Object value = createSimpleTypeValue(parentNodeName, valueString);

      return value;
   }

   // TODO conversion from actionscript type to java type should be made on the fly
   private static boolean isSimpleType(String typeName) {
      // The accepted names must match those converted by createSimpleTypeValue.
      boolean value = false;

      if ("Byte".equalsIgnoreCase(typeName)) {
         value = true;
      } else if ("Short".equalsIgnoreCase(typeName)) {
         value = true;
      } else if ("Integer".equalsIgnoreCase(typeName)
            || "int".equalsIgnoreCase(typeName)) {
         value = true;
      } else if ("Long".equalsIgnoreCase(typeName)) {
         value = true;
      } else if ("Float".equalsIgnoreCase(typeName)) {
         value = true;
      } else if ("Double".equalsIgnoreCase(typeName)) {
         value = true;
      } else if ("Boolean".equalsIgnoreCase(typeName)) {
         value = true;
      } else if ("Character".equalsIgnoreCase(typeName)
            || "char".equalsIgnoreCase(typeName)) {
         value = true;
      } else if ("String".equalsIgnoreCase(typeName)) {
         value = true;
      }

      return value;
   }

   /**
    * Names match case-insensitively. Numeric parsing throws NumberFormatException on bad text,
    * Boolean gives false for anything but "true", and a character value other than exactly one
    * char gives null.
    */
   private static Object createSimpleTypeValue(String typeName, String valueString) {

      Object value = null;

      if ("Byte".equalsIgnoreCase(typeName)) {
         value = Byte.valueOf(valueString);
      } else if ("Short".equalsIgnoreCase(typeName)) {
         value = Short.valueOf(valueString);
      } else if ("Integer".equalsIgnoreCase(typeName)
            || "int".equalsIgnoreCase(typeName)) {
         value = Integer.valueOf(valueString);
      } else if ("Long".equalsIgnoreCase(typeName)) {
         value = Long.valueOf(valueString);
      } else if ("Float".equalsIgnoreCase(typeName)) {
         value = Float.valueOf(valueString);
      } else if ("Double".equalsIgnoreCase(typeName)) {
         value = Double.valueOf(valueString);
      } else if ("Boolean".equalsIgnoreCase(typeName)) {
         value = Boolean.valueOf(valueString);
      } else if ("Character".equalsIgnoreCase(typeName)
            || "char".equalsIgnoreCase(typeName)) {
         if (valueString.length() == 1) {
            char c = valueString.charAt(0);
            value = new Character(c);
         }
      } else {
         // default is string
         value = valueString;
      }

      return value;
   }

}
