/*
 * Stand-in for the CIS data-service query client (com.vmware.cis.data), which is not published:
 * only the members that this project calls.
 */
package com.vmware.cis.data.api;

import java.util.Collections;
import java.util.List;

/**
 * One resource of a {@link ResultSet}: its key and the values of the selected properties, in the
 * order of {@link ResultSet#getProperties()}.
 */
public final class ResourceItem {
   private final List<String> _properties;
   private final Object _key;
   private final List<Object> _propertyValues;

   public ResourceItem(List<String> properties, Object key, List<Object> propertyValues) {
      _properties = properties;
      _key = key;
      _propertyValues = Collections.unmodifiableList(propertyValues);
   }

   public Object getKey() {
      return _key;
   }

   public List<Object> getPropertyValues() {
      return _propertyValues;
   }

   /**
    * @return the value of the named selected property, or null if it was not selected
    */
   public Object get(String property) {
      int index = _properties.indexOf(property);
      return index < 0 ? null : _propertyValues.get(index);
   }
}
