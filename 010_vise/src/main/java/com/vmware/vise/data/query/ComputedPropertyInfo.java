package com.vmware.vise.data.query;

import com.vmware.vise.core.model.data;

/**
 * A property computed from component properties.
 */
@data(base="Object")
public class ComputedPropertyInfo {
   /** The computed property. */
   public String propertyName;
   /** The properties it is computed from. */
   public String[] componentProperties;
}
