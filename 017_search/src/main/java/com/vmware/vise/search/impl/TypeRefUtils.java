/*
 * Holds a fixed set of primitive TypeRefs, all created once in the static initializer against a
 * provider that makes Object the single supertype of the others. Helpers classify a TypeRef as
 * boolean, numeric or text, convert a string value to the Java object for a primitive type name,
 * and split the leaf types off a type set. The refs live in TYPEREF_CACHE, which getPrimitiveTypes
 * exposes so that TypeRefDirectoryImpl can seed its own cache with them.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.metadata.ObjectModelProvider;
import com.vmware.vise.search.TypeRef;
import com.vmware.vise.util.ValidationUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public final class TypeRefUtils {
   private TypeRefUtils() { }

   public static boolean isBooleanType(TypeRef typeRef) {
      if (typeRef == null) {
         return false;
      }
      return BOOLEAN_TYPEREF.equalsIgnoreCase(typeRef);
   }

   /**
    * Numeric means byte, short, int, long, float or double, each compared through
    * TypeRef.equalsIgnoreCase; a null ref is never numeric.
    */
   public static boolean isNumericType(TypeRef typeRef) {
      if (typeRef == null) {
         return false;
      }
      if (BYTE_TYPEREF.equalsIgnoreCase(typeRef)) {
         return true;
      }
      if (SHORT_TYPEREF.equalsIgnoreCase(typeRef)) {
         return true;
      }
      if (INT_TYPEREF.equalsIgnoreCase(typeRef)) {
         return true;
      }
      if (LONG_TYPEREF.equalsIgnoreCase(typeRef)) {
         return true;
      }
      if (FLOAT_TYPEREF.equalsIgnoreCase(typeRef)) {
         return true;
      }
      if (DOUBLE_TYPEREF.equalsIgnoreCase(typeRef)) {
         return true;
      }
      return false;
   }

   public static boolean isTextType(TypeRef typeRef) {
      if (typeRef == null) {
         return false;
      }
      return STRING_TYPEREF.equalsIgnoreCase(typeRef);
   }

   /**
    * Removes all leaf nodes from <code>types</code> and returns them. A leaf
    * node is a type which does not have sub-types.
    */
   public static Queue<TypeRef> removeLeafNodes(Set<TypeRef> types) {
      // Leaves are gathered first and removed after the loop, so each isLeafNode test sees the
      // full original set and the set is not changed while it is iterated. Example: for {A, B}
      // where A.isAssignableFrom(B), B is returned and A stays, so a second call removes the next
      // level.
      ValidationUtil.paramsNotNull(types);
      final Queue<TypeRef> leafNodes =
            new LinkedList<TypeRef>();
      for (TypeRef type : types) {
         if (isLeafNode(type, types)) {
            leafNodes.add(type);
         }
      }
      types.removeAll(leafNodes);
      return leafNodes;
   }

   /**
    * A type counts as a leaf only when no other member of types is a sub-type
    * of it.
    */
   private static boolean isLeafNode(TypeRef type, Set<TypeRef> types) {
      ValidationUtil.paramsNotNull(type, types);

      for (TypeRef typeRef : types) {
         if (!typeRef.equals(type) && type.isAssignableFrom(typeRef)) {
            // type is not a leaf node
            return false;
         }
      }
      return true;
   }

   public static final TypeRef ROOT_TYPEREF;
   public static final TypeRef BYTE_TYPEREF;
   public static final TypeRef SHORT_TYPEREF;
   public static final TypeRef INT_TYPEREF;
   public static final TypeRef LONG_TYPEREF;
   public static final TypeRef FLOAT_TYPEREF;
   public static final TypeRef DOUBLE_TYPEREF;
   public static final TypeRef BOOLEAN_TYPEREF;
   public static final TypeRef STRING_TYPEREF;
   public static final TypeRef XML_TYPEREF;
   public static final TypeRef DATETIME_TYPEREF;
   public static final TypeRef ALL_TYPES_TYPEREF;

   /**
    * This null initializer runs before the static block only because it comes earlier in the text;
    * the block must stay after it, or this line would overwrite the factory.
    */
   private static DatatypeFactory _dataTypeFactory = null;

   /**
    * Matches the type name case-insensitively against the primitive names, so ("INT", "42") gives
    * Integer 42. A null type, an unknown name, string and XML all return value unchanged. A value
    * that doesn't parse makes the parse method throw, except boolean, which yields false for
    * anything other than "true".
    */
   static Object toPrimitiveType(String type, String value) {

      if (type == null) {
         return value;
      }

      Object result = value;
      if (BYTE_TYPEREF.getName().equalsIgnoreCase(type)) {
         result = Byte.parseByte(value);
      } else if (SHORT_TYPEREF.getName().equalsIgnoreCase(type)) {
         result = Short.parseShort(value);
      } else if (INT_TYPEREF.getName().equalsIgnoreCase(type)) {
         result = Integer.parseInt(value);
      } else if (LONG_TYPEREF.getName().equalsIgnoreCase(type)) {
         result = Long.parseLong(value);
      } else if (FLOAT_TYPEREF.getName().equalsIgnoreCase(type)) {
         result = Float.parseFloat(value);
      } else if (DOUBLE_TYPEREF.getName().equalsIgnoreCase(type)) {
         result = Double.parseDouble(value);
      } else if (BOOLEAN_TYPEREF.getName().equalsIgnoreCase(type)) {
         result = Boolean.parseBoolean(value);
      } else if (STRING_TYPEREF.getName().equalsIgnoreCase(type)) {
         result = value;
      } else if (XML_TYPEREF.getName().equalsIgnoreCase(type)) {
         result = value;
      } else if (DATETIME_TYPEREF.getName().equalsIgnoreCase(type)) {
         // The XML Schema dateTime text is parsed by DatatypeFactory and converted through
         // GregorianCalendar to a java.util.Date.
         XMLGregorianCalendar xmlCalendar =
               _dataTypeFactory.newXMLGregorianCalendar(value);
         result = xmlCalendar.toGregorianCalendar().getTime();
      }
      return result;
   }

   /**
    * Returns the HashMap's values view: the twelve refs made in the static block, including Object
    * and "*".
    */
   static Collection<TypeRef> getPrimitiveTypes() {
      return TYPEREF_CACHE.values();
   }

   private static final ObjectModelProvider PRIMITIVE_PROVIDER = new PrimitiveTypeProvider();

   private static final String[] EMPTY_TYPE_ARRAY = new String[0];

   private static final String ROOT_TYPE_NAME = "Object";

   private static final String ALL_TYPES = "*";

   private static final String[] DEFAULT_SUPERTYPE_ARRAY = new String[] { ROOT_TYPE_NAME };

   // As the primitive type refs are small and finite number, no need for LRU
   private static final Map<String, TypeRef> TYPEREF_CACHE = new HashMap<String, TypeRef>();

   /**
    * Object has no supertypes and a null immediate supertype; any other name, known or not, gets
    * Object as its only supertype.
    */
   private static final class PrimitiveTypeProvider implements
         ObjectModelProvider {
      @Override
      public String[] getSuperTypes(String type) {
         if (ROOT_TYPE_NAME.equals(type)) {
            return EMPTY_TYPE_ARRAY;
         }
         // All primitive types are immediate children of
         // Object.
         return DEFAULT_SUPERTYPE_ARRAY;
      }

      @Override
      public String getImmediateSuperType(String type) {
         if (ROOT_TYPE_NAME.equals(type)) {
            return null;
         }
         // All primitive types are immediate children of
         // Object.
         return ROOT_TYPE_NAME;
      }
   }

   /**
    * Each call makes a new ref and registers it under its name; a repeated name would replace the
    * earlier entry.
    */
   private static TypeRef getInstance(String type) {
      assert type != null;
      final TypeRef result = new TypeRef(type, PRIMITIVE_PROVIDER);
      /*
       * No synchronization is needed, as getInstance() is only
       * called from the static initializer of this class.
       */
      TYPEREF_CACHE.put(type, result);
      return result;
   }

   static {
      // A failure to obtain the factory fails class initialization, since toPrimitiveType needs it
      // for dateTime values.
      try {
         _dataTypeFactory = DatatypeFactory.newInstance();
      } catch (DatatypeConfigurationException ex) {
         throw new IllegalStateException(
            "Exception while obtaining DatatypeFactory instance", ex);
      }

      // getInstance needs TYPEREF_CACHE and PRIMITIVE_PROVIDER, which are already set because
      // their declarations come before this block.
      ROOT_TYPEREF = getInstance(ROOT_TYPE_NAME);
      BYTE_TYPEREF = getInstance("byte");
      SHORT_TYPEREF = getInstance("short");
      INT_TYPEREF = getInstance("int");
      LONG_TYPEREF = getInstance("long");
      FLOAT_TYPEREF = getInstance("float");
      DOUBLE_TYPEREF = getInstance("double");
      BOOLEAN_TYPEREF = getInstance("boolean");
      STRING_TYPEREF = getInstance("string");
      XML_TYPEREF = getInstance("XML");
      DATETIME_TYPEREF = getInstance("dateTime");
      ALL_TYPES_TYPEREF = getInstance(ALL_TYPES);
   }
}
