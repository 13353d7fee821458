/*
 * Stand-in for the vAPI runtime (com.vmware.vapi, outside code that is not published): the structure types the runtime itself defines.
 */
package com.vmware.vapi.util;

import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.std.DynamicID;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StructTypeUtil {
   private static final Type STRING = new Type() {
      @Override
      public String toString() {
         return "string";
      }
   };

   private StructTypeUtil() {
   }

   /**
    * Puts the built-in structure types into the map, by canonical name.
    */
   public static void populateCanonicalNameToStructTypeMap(Map<String, StructType> map) {
      Map<String, Type> fields = new LinkedHashMap<String, Type>();
      fields.put("type", STRING);
      fields.put("id", STRING);
      StructType dynamicId = new StructType("com.vmware.vapi.std.dynamic_ID", fields,
            DynamicID.class, null, false, null, null);
      map.put(dynamicId.getName(), dynamicId);
   }
}
