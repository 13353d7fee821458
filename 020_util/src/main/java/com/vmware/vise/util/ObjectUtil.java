package com.vmware.vise.util;

import com.vmware.vise.util.io.ObjectInputStreamEx;
import com.vmware.vise.util.io.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ObjectUtil {
   /**
    * Checked in this order: String, then Collection, then array.
    */
   private static enum ContainerType {
      STRING, COLLECTION, ARRAY;
      
      /**
       * A null container throws IllegalArgumentException, and any other unsupported type throws
       * UnsupportedOperationException.
       */
      public static ContainerType determineContainerType(Object container) {
         if (container == null) {
            throw new IllegalArgumentException("The container shouldn't be null");
         }
         
         if (container instanceof String) {
            return STRING;
         } else if (container instanceof Collection<?>) {
            return COLLECTION;
         } else if (container.getClass().isArray()) {
            return ARRAY;
         } else {
            throw new UnsupportedOperationException("The only supported containers are " +
           	      "Strings, collections and arrays. " +
                  "The supplied type is: " + container.getClass().getName());
         }
      }
   }
   

   private static final Log _logger = LogFactory.getLog(ObjectUtil.class);

   /**
    * Round trip through Java serialization, so orig and everything it references must be
    * Serializable. Any failure is logged and gives null, the same result as copying null.
    */
   public static Object deepCopy(Object orig) {
      Object obj = null;
      try {
         // Write the object out to a byte array
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(bos);
         out.writeObject(orig);
         // Flushing pushes buffered stream data into bos before its bytes are read back.
         out.flush();
         out.close();

         // Make an input stream from the byte array and read a copy of the object back in.
         ObjectInputStream in =
               new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
         obj = in.readObject();
      } catch (Exception e) {
         if (_logger.isErrorEnabled()) {
            _logger.error("Error deep copying object: " + e.getMessage());
         }
      }
      return obj;
   }

   /**
    * Copies only public fields found on obj's runtime class, including inherited ones, into a new
    * clazz instance made by its no-arg constructor. Any exception, such as a final field or a
    * clazz that lacks those fields, makes the whole result null.
    */
   public static <T> T shallowCopy(T obj, Class<? extends T> clazz) {

      if (obj == null) {
         return null;
      }

      Field[] fields = obj.getClass().getFields();

      try {
         T copy = clazz.newInstance();
         for (Field field : fields) {
            field.set(copy, field.get(obj));
         }

         return copy;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Output starts with a newline, then one "name: value" line per public field, then one per
    * getter-style method. Values whose class keeps Object.toString are expanded recursively, and
    * any exception returns null.
    */
   public static String objectToString(Object obj) {

      if (obj == null) {
         return null;
      }

      StringBuilder sb = new StringBuilder();
      sb.append('\n');

      try {
         Field[] fields = obj.getClass().getFields();
         Method[] methods = obj.getClass().getMethods();

         for (Field field : fields) {
            sb.append(getStringRepresentation(obj, field));
         }

         for (Method method : methods) {
            sb.append(getStringRepresentation(obj, method));
         }

         return sb.toString();

      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Returns true if the object's class overrides the Object.toString() method, else returns false.
    * The method tries to find the declared method in the object class hierarchy.
    * In case of AssertionError the class is not properly defined and it could not be inspected.
    */
   private static boolean hasOverridenToString(Object obj) {
      assert (obj != null);
      try {
         // Object declares a public toString, so getMethod always finds one. Its declaring class
         // is the nearest class that overrides it.
         Class<?> declaringClass = obj.getClass().getMethod("toString").getDeclaringClass();
         return !Object.class.equals(declaringClass);
      } catch (NoSuchMethodException e) {
         throw new AssertionError();
      }
   }

   private static String getStringRepresentation(Object obj, Field field)
         throws IllegalAccessException {
      assert (obj != null);
      assert (field != null);

      StringBuilder sb = new StringBuilder();

      sb.append(field.getName());
      sb.append(": ");

      Object value = field.get(obj);
      // A null value goes to objectToString, which returns null, so "null" is appended.
      if (value != null && hasOverridenToString(value)) {
         sb.append(value.toString());
      } else {
         sb.append(objectToString(value));
      }

      sb.append('\n');
      return sb.toString();
   }

   private static String getStringRepresentation(Object obj, Method method)
         throws InvocationTargetException, IllegalAccessException {
      assert (obj != null);
      assert (method != null);

      StringBuilder sb = new StringBuilder();

      // Non-getter methods contribute nothing to the output.
      if (!isGetterMethod(method)) {
         return "";
      }

      sb.append(getMethodAsProperty(method));
      sb.append(": ");

      // Needed so public methods declared in non-public classes can still be invoked.
      if (!method.isAccessible()) {
         method.setAccessible(true);
      }

      Object value = method.invoke(obj);
      if (value != null && hasOverridenToString(value)) {
         sb.append(value.toString());
      } else {
         sb.append(objectToString(value));
      }

      sb.append('\n');
      return sb.toString();
   }

   private static boolean isGetterMethod(Method method) {
      assert (method != null);

      // A getter here takes no parameters and is named "get" plus at least one character, or "is"
      // plus at least one. getClass is excluded so every object doesn't list its Class. The return
      // type is not checked.
      if (method.getParameterTypes().length != 0) {
         return false;
      }
      String methodName = method.getName();

      if ("getClass".equals(methodName)) {
         return false;
      }

      if (((methodName.startsWith("get")) && (methodName.length() >= 4)) ||
            ((methodName.startsWith("is")) && (methodName.length() > 2))) {
         return true;
      } else {
         return false;
      }
   }

   private static String getMethodAsProperty(Method method) {
      assert (method != null);

      String methodName = method.getName();
      if ((methodName.startsWith("get")) && (methodName.length() >= 4)) {

         // Drops "get" and upper-cases the next letter, for example "getname" gives "Name" and
         // "getId" gives "Id".
         char c = method.getName().charAt(3);
         return String.valueOf(c).toUpperCase(Locale.ENGLISH) + method.getName().substring(4);

      } else if ((methodName.startsWith("is")) && (methodName.length() >= 3)) {

         // Names starting with "is" are kept whole, for example "isActive".
         return methodName;

      } else {
         // Not reached for methods accepted by isGetterMethod, since both use the same prefixes
         // and lengths.
         return null;
      }
   }

   /**
    * Compares two object are considered equal. The two Objects are considered
    * equal when: Both objects are null they are the same object they are
    * .equals()
    *
    * @param a the first object
    * @param b the second object
    * @return true if two Objects are considered equal, otherwise false
    */
   public static boolean objectsEqual(Object a, Object b) {
      if (a == b) {
         return true;
      }

      if (a == null || b == null) {
         return false;
      }

      return a.equals(b);
   }
   
   /**
    * Nulls order before any non-null value, and two nulls are equal.
    */
   public static <T extends Comparable<T>> int compare(T obj1, T obj2) {
      if (obj1 == null) {
         return obj2 == null ? 0 : -1;
      } else {
         return obj2 == null ? 1 : obj1.compareTo(obj2);
      }
   }
   
   /**
    * <p>Compares two objects using reflection.</p>
    *
    * <p>This methods requires the objects to be instances of {@link Comparable}. However, 
    * their types are not limited to implementations of that interface. Comparing
    * two types where the type of the second object is not a subtype of the type of
    * the first one throws a {@link ClassCastException}.
    * Examples from {@link String} and {@link Integer}.</p>
    *
    * <p>The compare method is notable for the following behavior:
    *
    * <ul>
    * <li>Comparing two {@code null} instances returns {@code 0}.</li>
    * <li>A {@code null} first argument with a non-{@code null} second argument
    * returns {@code -1}; a non-{@code null} first argument with a {@code null}
    * second argument returns {@code 1}.</li>
    * </ul>
    * </p>
    * 
    * @param obj1 the first object to compare
    * @param obj2 the second object to compare
    * @return an integer value according to the semantics of {@linkplain Comparable#compareTo}.
    * @throws ClassCastException if {@code obj1} is not an instance of {@link Comparable}
    * or the types are incompatible.
    * @throws UnsupportedOperationException in case of a reflective invocation exception.
    * @see Comparable
    */
   public static int compare(Object obj1, Object obj2) {
      if (obj1 == null) {
         return obj2 == null ? 0 : -1;
      } else if (obj2 == null) {
         return 1;
      }
      
      if (obj1 instanceof Comparable<?>) {
         final Class<?> comparableCls = obj1.getClass();
         final Class<?> argumentCls = obj2.getClass();

         // obj2 must be of obj1's runtime class or a subclass of it. For example, an Integer
         // against a Long throws ClassCastException.
         if (comparableCls.isAssignableFrom(argumentCls)) {
            // compare both objects using reflection
            try {
               @SuppressWarnings("unchecked")
               final Class<? super Comparable<? super Object>> typedCls = (Class<? super Comparable<?>>) comparableCls;
               // Looks up a public compareTo whose parameter type is exactly obj1's runtime class,
               // as with String.compareTo(String). If no such method exists, or compareTo itself
               // throws, the result is UnsupportedOperationException.
               final Method method = typedCls.getMethod("compareTo", typedCls);
               return (Integer) method.invoke(obj1, obj2);
            } catch (Exception e) {
               throw new UnsupportedOperationException("Invocation of method compareTo failed", e);
            }
         } else {
            throw new ClassCastException("Cannot compare incompatible types: " +
               comparableCls + " and " + argumentCls);
         }
      } else {
         throw new ClassCastException("The values must implement " + Comparable.class);
      }
   }

   /**
    * <p>Tests whether the supplied object is equal to any item from the supplied
    * list of objects.
    *
    * <p>This method compares {@code object} to each item of {@code collection},
    * by reference, then by invoking {@link Object#equals(Object)}.</p>
    *
    * @param object     object to be compared
    * @param collection collection of objects.
    * @return {@value true} if {@code object} is equal to one of the items from {@code collection}; {@value false} otherwise.
    */
   public static boolean equalsAnyOf(Object object, Object collection) {

      if (collection == null) {
         return false;
      } else if (collection instanceof Collection<?>) {
         // Matching follows the collection's own contains, including how it treats null.
         return ((Collection<?>) collection).contains(object);
      } else if (collection.getClass().isArray()) {
         return arrayContains(collection, object);
      }

      // Any other object is treated as a single candidate, so equalsAnyOf("a", "a") is true.
      return collection.equals(object);
   }

   /**
    * <p>Tests whether {@code containerStartsWith} begins with prefix
    * {@code objectStartsWith}. Supports strings, lists or arrays.</p>
    *
    * @param containerStartsWith starting collection of objects; {@value false} is returned if null.
    * @param objectStartsWith    the start of {@code containerStartsWith} to compare
    * @return {@value true} if containerStartsWith begins with prefix {@code objectStartsWith}.
    * @throws UnsupportedOperationException if none of the above types are matching.
    */
   public static boolean startsWith(Object containerStartsWith, Object objectStartsWith) {
      if (containerStartsWith == null) {
         return false;
      }

      if (containerStartsWith instanceof String) {
         if (objectStartsWith == null) {
            return false;
         } else if (objectStartsWith instanceof String) {
            return ((String) containerStartsWith).startsWith((String) objectStartsWith);
         } else {
            throw new UnsupportedOperationException("The container is a String, so the prefix must also be a String. "
                  + "Instead, it is " + objectStartsWith.getClass().getName());
         }
      }

      // Of the collections, only List is accepted here, because matching needs access by index.
      if (containerStartsWith instanceof List || containerStartsWith.getClass().isArray()) {
         return arrayOrListStartsWith(containerStartsWith, objectStartsWith);
      }

      throw new UnsupportedOperationException("The only supported container types are String, collection and array "
            + "The provided type is " + containerStartsWith.getClass().getName());
   }

   private static boolean arrayOrListStartsWith(Object collection, Object objectStartsWith) {
      if (collection == null) {
         return false;
      }

      boolean isList = collection instanceof List;
      List<?> list = isList ? (List) collection : null;
      int arrayLength = isList ? ((List)list).size() : Array.getLength(collection);

      // An empty container never matches, not even an empty prefix. A non-empty container does
      // match an empty prefix, because the loops below then never run.
      if (arrayLength == 0) {
         return false;
      }

      // A null prefix means "the first element is null".
      if (objectStartsWith == null) {
         return (isList ? ((List)list).get(0) : Array.get(collection, 0)) == null;
      }

      if (objectStartsWith instanceof List) {
         List<?> list2 = (List<?>) objectStartsWith;
         int list2Length = ((List) list2).size();
         if (list2Length > arrayLength) {
            return false;
         }
         for (int i = 0; i < list2Length; ++i) {
            Object valueArray = isList ? ((List)list).get(i) : Array.get(collection, i);
            Object valueList2 = list2.get(i);
            // Elements are compared null-safely with equals. Array.get boxes primitives, so
            // int[]{1, 2} starts with a List holding Integer 1.
            if (valueArray == null ? valueList2 != null : !valueArray.equals(valueList2)) {
               return false;
            }
         }
         return true;
      }

      if (objectStartsWith.getClass().isArray()) {
         int list2Length = Array.getLength(objectStartsWith);
         if (list2Length > arrayLength) {
            return false;
         }
         for (int i = 0; i < list2Length; ++i) {
            Object valueArray = isList ? ((List)list).get(i) : Array.get(collection, i);
            Object valueStartsWith = Array.get(objectStartsWith, i);
            if (valueArray == null ? valueStartsWith != null : !valueArray.equals(valueStartsWith)) {
               return false;
            }
         }
         return true;
      }

      // A non-container prefix is compared with the first element only, so [a, b] starts with "a".
      return objectStartsWith.equals(isList ? list.get(0) : Array.get(collection, 0));
   }

   /**
    * <p>Tests whether {@code containerEndsWith} ends with objectEndsWith.
    * Supports strings, lists or arrays</p>
    *
    * @param containerEndsWith the collection of objects to check
    * @param objectEndsWith    the ending of {@code containerEndsWith} to compare
    * @return A boolean value indicating if the containerEndsWith ends with prefix objectEndsWith
    * Returns {@value false} if containerEndsWith is null
    * @throws UnsupportedOperationException if none of the above types are matching.
    */
   public static boolean endsWith(Object containerEndsWith, Object objectEndsWith) {
      if (containerEndsWith == null) {
         return false;
      }
      if (containerEndsWith instanceof String) {
         if (objectEndsWith == null) {
            return false;
         } else if (objectEndsWith instanceof String) {
            return ((String) containerEndsWith).endsWith((String) objectEndsWith);
         } else {
            throw new UnsupportedOperationException("The container is a String, so the prefix must also be a String. "
                  + "Instead, it is " + objectEndsWith.getClass().getName());
         }
      }
      if (containerEndsWith instanceof List || containerEndsWith.getClass().isArray()) {
         return arrayOrListEndsWith(containerEndsWith, objectEndsWith);
      }

      throw new UnsupportedOperationException("The only supported container types are String, collection and array. "
            + "The provided type is " + containerEndsWith.getClass().getName());

   }

   private static boolean arrayOrListEndsWith(Object collection, Object objectEndsWith) {
      if (collection == null) {
         return false;
      }

      boolean isList = collection instanceof List;
      List<?> list = isList ? (List) collection : null;
      int arrayLength = isList ? ((List)list).size() : Array.getLength(collection);

      // An empty container never matches, even an empty suffix.
      if (arrayLength == 0) {
         return false;
      }

      if (objectEndsWith == null) {
         return (isList ? ((List)list).get(arrayLength - 1) : Array.get(collection, arrayLength - 1)) == null;
      }

      if (objectEndsWith instanceof List) {
         List<?> list2 = (List<?>) objectEndsWith;
         int list2Length = ((List) list2).size();
         if (list2Length > arrayLength) {
            return false;
         }
         // j walks back from the container's end in step with i. For [1, 2, 3] ending with [2, 3],
         // it compares 3 with 3, then 2 with 2.
         int j = arrayLength - 1;
         for (int i = list2Length - 1; i >= 0; --i) {
            Object valueArray = isList ? ((List)list).get(j) : Array.get(collection, j);
            Object valueList2 = ((List) list2).get(i);
            if (valueArray == null ? valueList2 != null : !valueArray.equals(valueList2)) {
               return false;
            }
            --j;
         }
         return true;
      }

      if (objectEndsWith.getClass().isArray()) {
         int list2Length = Array.getLength(objectEndsWith);
         if (list2Length > arrayLength) {
            return false;
         }
         int j = arrayLength - 1;
         for (int i = list2Length - 1; i >= 0; --i) {
            Object valueArray = isList ? ((List)list).get(j) : Array.get(collection, j);
            Object valueEndsWith = Array.get(objectEndsWith, i);
            if (valueArray == null ? valueEndsWith != null : !valueArray.equals(valueEndsWith)) {
               return false;
            }
            --j;
         }
         return true;
      }

      // A non-container suffix is compared with the last element only.
      return objectEndsWith.equals(isList ? ((List)list).get(arrayLength - 1) : Array.get(collection, arrayLength - 1));
   }

   /**
    * <p>Tests whether the supplied object is contained in the supplied container.</p>
    *
    * @param container       the container of objects; {@code false} is returned if null.
    * @param containerObject the object to check.
    * @return true if {@code object} is contained in {@code container}; {@code false} otherwise
    * @throws UnsupportedOperationException if the type of {@code container} is unsupported.
    */
   public static boolean contains(Object container, Object containerObject) {
      if (container == null) {
         return false;
      }
      
      ContainerType containerType = ContainerType.determineContainerType(container);

      return contains(container, containerObject, containerType);
   }
   
   private static boolean contains(Object container, Object containerObject, ContainerType containerType) {
      assert container != null : "The container should not be null";

      switch (containerType) {
         case COLLECTION:
            return ((Collection<?>) container).contains(containerObject);
            
         case STRING:
            // For String containers, a null or non-CharSequence value gives false instead of
            // throwing. CharSequence values are tested as substrings.
            if (containerObject == null) {
               return false;
            }
            
            if (containerObject instanceof CharSequence) {
               return ((String) container).contains((CharSequence) containerObject);
            }
            
            return false;
            
         case ARRAY:
            return arrayContains(container, containerObject);
            
         // Not reached while every ContainerType value has its own case.
         default:
            throw new UnsupportedOperationException("The only supported containers are " +
            	      "Strings, collections and arrays. The container type is: " + containerType);
      }
   }

   private static boolean arrayContains(Object array, Object objToFind) {
      int arrayLength = Array.getLength(array);

      for (int i = 0; i < arrayLength; i++) {
         Object item = Array.get(array, i);

         // Null-safe, with equality taken from objToFind's equals. Primitive elements are boxed by
         // Array.get.
         if ((objToFind == null && item == null) ||
         	   (objToFind != null && objToFind.equals(item))) {
            return true;
         }
      }

      return false;
   }

   /**
    * <p>Tests whether the supplied object contains any of the values from values.</p>
    *
    * @param container       the container of Objects to check.
    * @param containerObject the objects to find.
    * @return true if some object from {@code object} can be found {@code container}; {@code false} otherwise.
    * @throws UnsupportedOperationException if the type of {@code container} is unsupported.
    */
   public static boolean containsAnyOf(Object container, Object containerObject) {
      if (container == null) {
         return false;
      }
      
      ContainerType containerType = ContainerType.determineContainerType(container);
      
      // A null value asks whether the container holds null, which is always false for a String
      // container.
      if (containerObject == null) {
         return contains(container, containerObject, containerType);
         
      } else if (containerObject instanceof Collection) {
          for (Object object : (Collection<?>) containerObject) {
             if (contains(container, object, containerType)) {
            	 return true;
             }
          }
          
      } else if (containerObject.getClass().isArray()) {
         int arrayLength = Array.getLength(containerObject);
         
         for (int i = 0; i < arrayLength; i++) {
            if (contains(container, Array.get(containerObject, i), containerType)) {
               return true;
            }
         }
      }
      
      // When no single element matched, the whole value is tried as one element. For any other
      // type this is the only test, so containsAnyOf(List[a, b], "a") is true here.
      return contains(container, containerObject, containerType);
   }

   /**
    * <p>Tests if value matches by regex pattern.</p>
    * <p>From java.lang.String.matches(String regex)</p>
    *
    * @param value       Original value to match by regex
    * @param objectRegex Regex value
    * @return True if there is a match
    * @throws PatternSyntaxException if the regular expression's syntax is invalid
    * @see String#matches(String).
    */
   public static boolean matches(Object value, Object objectRegex) {
      if (value == null) {
         // Two nulls match. String.matches needs the whole value to match, so matches("abc", "b")
         // is false.
         return objectRegex == null;
      } else if (objectRegex == null) {
         return false;
      }

      if (value instanceof String && objectRegex instanceof String) {
         return ((String) value).matches((String) objectRegex);
      } else {
         throw new UnsupportedOperationException("Only String matching is supported at the moment");
      }
   }

   /**
    * <p>Native Java reflection mechanism to deserialize objects created by
    * {@code toByteArray}</p>
    *
    * @param value byte[] created by Java reflection when previously serializing an object
    * @return object created from the byte[] value, null is returned if serialization fails
    */
   public static Object fromByteArray(byte[] value) {
      Object result = null;
      ObjectInputStreamEx ois = null;
      ByteArrayInputStream bais = null;
      try {
         // A null value makes this throw, which is caught, so the result is null. Null is also
         // returned for bytes that encode null.
         bais = new ByteArrayInputStream(value);
         ois = new ObjectInputStreamEx(Thread.currentThread().getContextClassLoader(), bais);
         result = ois.readObject();
      } catch (Exception e) {
         _logger.error(e);
      } finally {
         StreamUtil.close(ois);
      }
      return result;
   }

   /**
    * <p>Native Java reflection mechanism to serialize objects into byte[]
    * </p>
    *
    * @param value Any Java object can be serialized into byte[]
    * @return new byte[] created by Java reflection, null if creation fails
    */
   public static byte[] toByteArray(Object value) {
      byte[] result = null;
      ByteArrayOutputStream byteArrayOutputStream = null;
      ObjectOutputStream objectOutputStream = null;
      try {
         byteArrayOutputStream = new ByteArrayOutputStream();
         objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
         objectOutputStream.writeObject(value);
         result = byteArrayOutputStream.toByteArray();
      } catch (Exception e) {
         // Failures are logged and give null, the same result as serializing nothing.
         _logger.error(e);
      } finally {
         StreamUtil.close(objectOutputStream);
         StreamUtil.close(byteArrayOutputStream);
      }
      return result;
   }

   /**
    * Returns the hashCode for the given object.
    *
    * @param obj the object related to which a hash is required
    * @return if obj is null returns 0 otherwise value detrmined by the
    * hashCode() of obj
    */
   public static int getHashCode(Object obj) {
      return (obj == null) ? 0 : obj.hashCode();
   }

   /**
    * Returns the hashCode for the given boolean value.
    *
    * @param b the value related to which a hash is required
    * @return if true returns 1 otherwise 0
    */
   public static int getHashCode(boolean b) {
      return b ? 1 : 0;
   }

   /**
    * <p>Prints the Java object content recursively.</p>
    *
    * @param obj the object to print; may be null
    * @return string representation of the object
    */
   public static String prettyPrint(Object obj) {
      try {
         // Any exception during printing becomes a "pprint error:" string instead of propagating.
         return prettyPrint(obj, 0, new HashSet<Object>());
      } catch (Exception e) {
         return "pprint error:" + e.getMessage();
      }
   }

   private static String prettyPrint(Object obj, int indent, Set<Object> visited) {
      // null value
      if (obj == null) {
         return "null";
      }

      // Membership uses equals and hashCode, not identity, and entries stay in the set. Any object
      // equal to one already printed anywhere earlier prints the marker, not just an ancestor.
      if (visited.contains(obj)) {
         return "recursion@home";
      }

      visited.add(obj);
      StringBuffer sb = new StringBuffer();
      Class<?> cl = obj.getClass();
      // Depths below 10 reuse preset indents. Deeper levels build one, for example depth 12 gives
      // 24 spaces.
      String tab = indent < PRETTY_PRINT_PRESET_INDENTS_MAX ?
            PRETTY_PRINT_PRESET_INDENTS[indent]
            : newIndentString(PRETTY_PRINT_INDENT_CHAR, indent * PRETTY_PRINT_DEFAULT_INDENT);

      sb.append(cl.getCanonicalName());

      if (cl.isArray()) {
         sb.append(":[");
         sb.append("\n");
         // One element per line, each indented two spaces past the array's own indent.
         for (int i = 0; i < Array.getLength(obj); i++) {
            Object val = Array.get(obj, i);
            sb.append(PRETTY_PRINT_PROP_INDENT + tab);
            sb.append(prettyPrint(val, indent + 1, visited));
            sb.append(",");
            sb.append("\n");
         }
         sb.append(tab + "]");
         return sb.toString();
      }

      boolean nofields = true;
      sb.append(" {");
      sb.append("\n");
      // Walks up the superclass chain, so public instance fields declared in superclasses are
      // printed too.
      while (cl != null) {
         Field[] fields = cl.getDeclaredFields();
         for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (!isFieldPrintable(f)) {
               continue;
            }
            nofields = false;
            sb.append(PRETTY_PRINT_PROP_INDENT + tab);
            sb.append(f.getName());
            sb.append(" = ");
            try {
               // If the value cannot be read, the line is left as "name = " with no value.
               sb.append(prettyPrint(f.get(obj), indent + 1, visited));
            } catch (IllegalArgumentException e) {
               // hide
            } catch (IllegalAccessException e) {
               // hide
            }
            sb.append("\n");
         }
         cl = cl.getSuperclass();
      }
      sb.append(tab + "}");
      // Classes with no public instance fields, such as String or Integer, print through their own
      // toString. They are removed from visited so equal values later print in full too.
      if (nofields) {
         // remove unnecessary "Class { } that don't contain any fields
         visited.remove(obj);
         return obj.toString();
      } else {
         return sb.toString();
      }
   }

   private static boolean isFieldPrintable(Field f) {
      int m = f.getModifiers();
      // skip non-public fields
      if ((m & Modifier.PUBLIC) == 0) {
         return false;
      }

      // skip static fields
      if ((m & Modifier.STATIC) != 0) {
         return false;
      }

      return true;
   }

   private static String newIndentString(char c, int depth) {
      char[] indent = new char[depth];
      Arrays.fill(indent, c);
      return new String(indent);
   }

   private static final int PRETTY_PRINT_DEFAULT_INDENT = 2;
   private static final char PRETTY_PRINT_INDENT_CHAR = ' ';
   private static final String PRETTY_PRINT_PROP_INDENT =
         newIndentString(PRETTY_PRINT_INDENT_CHAR,
               PRETTY_PRINT_DEFAULT_INDENT);
   /**
    * Preset indents cover 0 to 18 spaces, in steps of 2.
    */
   private static final String[] PRETTY_PRINT_PRESET_INDENTS = {
         newIndentString(PRETTY_PRINT_INDENT_CHAR, 0 * PRETTY_PRINT_DEFAULT_INDENT),
         newIndentString(PRETTY_PRINT_INDENT_CHAR, 1 * PRETTY_PRINT_DEFAULT_INDENT),
         newIndentString(PRETTY_PRINT_INDENT_CHAR, 2 * PRETTY_PRINT_DEFAULT_INDENT),
         newIndentString(PRETTY_PRINT_INDENT_CHAR, 3 * PRETTY_PRINT_DEFAULT_INDENT),
         newIndentString(PRETTY_PRINT_INDENT_CHAR, 4 * PRETTY_PRINT_DEFAULT_INDENT),
         newIndentString(PRETTY_PRINT_INDENT_CHAR, 5 * PRETTY_PRINT_DEFAULT_INDENT),
         newIndentString(PRETTY_PRINT_INDENT_CHAR, 6 * PRETTY_PRINT_DEFAULT_INDENT),
         newIndentString(PRETTY_PRINT_INDENT_CHAR, 7 * PRETTY_PRINT_DEFAULT_INDENT),
         newIndentString(PRETTY_PRINT_INDENT_CHAR, 8 * PRETTY_PRINT_DEFAULT_INDENT),
         newIndentString(PRETTY_PRINT_INDENT_CHAR, 9 * PRETTY_PRINT_DEFAULT_INDENT),
   };
   private static final int PRETTY_PRINT_PRESET_INDENTS_MAX =
         PRETTY_PRINT_PRESET_INDENTS.length;

}





/*End of ObjectUtil*/
