/*
 * Stand-in for the vAPI runtime (com.vmware.vapi, outside code that is not published): a structure value: its type name and its fields.
 */
package com.vmware.vapi.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class StructValue implements DataValue {
   private final String _name;
   private final Map<String, Object> _fields = new LinkedHashMap<String, Object>();

   public StructValue(String name) {
      _name = name;
   }

   public String getName() {
      return _name;
   }

   public void setField(String field, Object value) {
      _fields.put(field, value);
   }

   public Object getField(String field) {
      return _fields.get(field);
   }

   public Set<String> getFieldNames() {
      return Collections.unmodifiableSet(_fields.keySet());
   }

   @Override
   public String toString() {
      return _name + _fields;
   }
}
