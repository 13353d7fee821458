package com.vmware.vise.messaging.util;

import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

import flex.messaging.io.BeanProxy;

import java.util.List;
import java.util.Map;

/**
 * Util functions to help in serialization
 */
public class VmodlHelper {
   /**
    * Construct KeyAnyValue instances from a bean proxied object.
    * The name/value pairs will be extracted from the object by calling
    * getPropertyNames() and getValue() on the BeanProxy
    * @param keyValueProxy proxy used to read the object's properties
    * @param obj object whose properties are converted
    * @return array of KeyAnyValue instances each having key as one of the
    * property names of the obj and value as that property's value
    */
   public static KeyAnyValue[] constructKeyValuePairs(
      BeanProxy keyValueProxy, Object obj) {
      // A null or empty property list yields null rather than an empty array, as the map overload
      // also does.
      List<?> keys = keyValueProxy.getPropertyNames(obj);

      if (keys == null || keys.isEmpty()) {
         return null;
      }

      KeyAnyValue[] values = new KeyAnyValue[keys.size()];
      int i = 0;

      for (Object key : keys) {
         // Each property name is cast to String, so a name of another type throws
         // ClassCastException. The array keeps the order returned by getPropertyNames.
         Object value = keyValueProxy.getValue(obj, (String) key);
         values[i] = newKeyValue((String) key, value);
         ++i;
      }

      return values;
   }

   /**
    * Construct KeyAnyValue instances from a name/value map
    * @param args name/value map
    * @return array of KeyAnyValue instances, or null if the map is null or empty
    */
   public static KeyAnyValue[] constructKeyValuePairs(Map<String, Object> args) {
      if(null == args || args.isEmpty()) {
         return null;
      }

      // The array follows the map's entry iteration order. For example, a HashMap gives no fixed
      // order.
      KeyAnyValue[] values = new KeyAnyValue[args.size()];
      int i = 0;

      for (Map.Entry<String, Object> arg : args.entrySet()) {
         values[i] = newKeyValue(arg.getKey(), arg.getValue());
         ++i;
      }

      return values;
   }

   public static KeyAnyValue newKeyValue(String key, Object value) {
      KeyAnyValueImpl kav = new KeyAnyValueImpl();
      kav.setKey(key);
      kav.setValue(value);
      return kav;
   }
}
