package com.vmware.vise.data.query;

import com.vmware.vise.core.model.data;
import com.vmware.vise.data.PropertySpec;

/**
 * What a property provider is asked for: properties of given objects.
 */
@data(base="Object")
public class PropertyRequestSpec {
   /** The object references. */
   public Object[] objects;
   /** The requested properties. */
   public PropertySpec[] properties;
   /** The source property values of derived properties, if any. */
   public DerivedPropertyData derivedPropertyData;
}
