package com.vmware.vise.messaging.util;

import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

import flex.messaging.io.BeanProxy;

import java.util.List;
import java.util.Map;

/**
 * Utility class for VIM specs
 */
public class VimHelper {

   /**
    * Constructs key-value pairs out of the properties of the specified bean
    *
    * @implNote It returns {@code null} if {@code param} has no properties
    *
    * @param reader
    *       component that knows how to read bean properties
    * @param param
    *       bean whose properties are read
    * @return array with simple key-value pairs
    */
   public static KeyAnyValue[] constructKeyValuePairs(BeanProxy reader,
         Object param) {
      List<String> paramKeys = reader.getPropertyNames(param);
      // No properties yields null, matching the map overload.
      if (paramKeys == null || paramKeys.isEmpty()) {
         return null;
      }

      // One slot per property name, filled in the order getPropertyNames returns them.
      KeyAnyValue[] result = new KeyAnyValue[paramKeys.size()];
      int i = 0;
      for (String paramKey : paramKeys) {
         result[i] = newKeyValue(paramKey, reader.getValue(param, paramKey));
         i++;
      }
      return result;
   }

   /**
    * Constructs key-value pairs out of the specified map
    *
    * @param map simple map with key-value pairs
    * @return array with simple key-value pairs
    */
   public static KeyAnyValue[] constructKeyValuePairs(Map<String, Object> map) {
      // A null or empty map gives null rather than an empty array, so callers must check for null.
      if (map == null || map.isEmpty()) {
         return null;
      }

      // Pair order follows the map's iteration order, so it is only predictable when the map
      // itself keeps a defined order.
      KeyAnyValue[] result = new KeyAnyValue[map.size()];
      int i = 0;
      for (Map.Entry<String, Object> e : map.entrySet()) {
         result[i] = newKeyValue(e.getKey(), e.getValue());
         i++;
      }
      return result;
   }

   /**
    * Creates a new {@link KeyAnyValue} with the specified key and value
    *
    * @param key key
    * @param value value
    * @return created instance
    */
   public static KeyAnyValue newKeyValue(String key, Object value) {
      KeyAnyValueImpl kv = new KeyAnyValueImpl();
      kv.setKey(key);
      kv.setValue(value);
      return kv;
   }
}
