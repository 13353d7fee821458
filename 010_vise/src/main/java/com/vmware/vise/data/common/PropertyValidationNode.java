package com.vmware.vise.data.common;

import com.vmware.vise.core.model.data;

/**
 * The validation outcome of one property.
 */
@data(base="Object")
public class PropertyValidationNode {
   /** The validated property. */
   public String propertyName;
}
