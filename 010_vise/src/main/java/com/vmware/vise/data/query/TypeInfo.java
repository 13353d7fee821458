package com.vmware.vise.data.query;

import java.util.Arrays;

import com.vmware.vise.core.model.data;

/**
 * The properties a property provider serves for one type.
 */
@data(base="Object")
public class TypeInfo {
   /** The type. */
   public String type;
   /** The plain properties. */
   public String[] properties;
   /** Properties computed from component properties of the same object. */
   public ComputedPropertyInfo[] computedProperties;
   /** Properties derived from source properties that other providers serve. */
   public DerivedPropertyInfo[] derivedProperties;

   @Override
   public String toString() {
      return "TypeInfo[" + type + ": " + Arrays.toString(properties) + "]";
   }
}
