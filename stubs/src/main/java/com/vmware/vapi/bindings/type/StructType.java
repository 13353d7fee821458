/*
 * Stand-in for the vAPI runtime (com.vmware.vapi, outside code that is not published): a structure type: its canonical name, its fields by
 * canonical (lower_snake) name and the binding class of its values.
 */
package com.vmware.vapi.bindings.type;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StructType implements Type {
   private final String _name;
   private final Map<String, Type> _fields;
   private final Class<?> _bindingClass;

   public StructType(String name, Map<String, Type> fields, Class<?> bindingClass,
         List<?> validators, boolean isModel, Set<String> modelKeyFields,
         Map<String, String> fieldNameDetails) {
      _name = name;
      _fields = fields == null ? Collections.<String, Type>emptyMap()
            : Collections.unmodifiableMap(new LinkedHashMap<String, Type>(fields));
      _bindingClass = bindingClass;
   }

   public String getName() {
      return _name;
   }

   public Class<?> getBindingClass() {
      return _bindingClass;
   }

   /**
    * @return the type of the field whose Java (camelCase) name is given, e.g. "powerState" for
    *    the field "power_state"; null if there is no such field
    */
   public Type getFieldByJavaName(String javaName) {
      Type type = _fields.get(javaName);
      if (type != null || javaName == null) {
         return type;
      }
      StringBuilder canonical = new StringBuilder();
      for (char c : javaName.toCharArray()) {
         if (Character.isUpperCase(c)) {
            canonical.append('_').append(Character.toLowerCase(c));
         } else {
            canonical.append(c);
         }
      }
      return _fields.get(canonical.toString());
   }

   @Override
   public String toString() {
      return "StructType[" + _name + "]";
   }
}
