package com.vmware.vise.data.query;

import com.vmware.vise.core.model.data;

/**
 * A property derived from source properties that other providers serve: the service
 * fetches the sources first and hands their values to the deriving provider.
 */
@data(base="Object")
public class DerivedPropertyInfo {
   /** The derived property. */
   public String propertyName;
   /** The source properties. */
   public String[] sourcePropertyNames;
}
