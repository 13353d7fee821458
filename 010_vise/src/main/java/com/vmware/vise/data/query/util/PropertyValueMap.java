/*
 * Flat store of property values for many objects, held in one HashMap keyed by the object uid and
 * the property name joined with "|". putProperties registers arrays pairwise, and getProperty
 * rebuilds the same key to look a value up.
 */
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class that stores Object property values and provides lookup
 * functionality keyed by reference objects and property name.
 */
public class PropertyValueMap {
   // key = ObjectUid|propertyName
   public Map<String, PropertyValue> data;
   
   public PropertyValueMap() {
      data = new HashMap<>();
   }
   
   public PropertyValueMap(String[] objUids, PropertyValue[] propValues) {
      data = new HashMap<>();
      putProperties(objUids, propValues);
   }
   
   public void putProperty(String objUid, PropertyValue pv) {
      // The name comes from the PropertyValue itself, so a later put for the same uid and name
      // replaces the earlier one.
      String key = objUid + "|" + pv.propertyName;
      data.put(key, pv);
   }
   
   public void putProperties(String[] objUids, PropertyValue[] propValues) {
      // Both arrays must be non-empty and of equal length, and the i-th uid pairs with the i-th
      // value. For example, uids [a, a] with values named name and size give the keys "a|name" and
      // "a|size".
      if(ArrayUtil.isNullOrEmpty(objUids) || ArrayUtil.isNullOrEmpty(propValues) ||
            propValues.length != objUids.length) {
         throw new IllegalArgumentException("Invalid arguments to register property value.");
      }
   
      for (int i = 0; i < propValues.length; i++) {
         putProperty(objUids[i], propValues[i]);
      }
   }
   
   public PropertyValue getProperty(String objUid, String propName) {
      // A null or empty uid or name returns null without building a key.
      if(StringUtil.isNullOrEmpty(objUid) || StringUtil.isNullOrEmpty(propName)) {
         return null;
      }
      String key = objUid + "|" + propName;
      return data.get(key);
   }
}
