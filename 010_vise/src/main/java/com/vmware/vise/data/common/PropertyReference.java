/*
 * Data holder that names a property on a provider reference, with an optional argument.
 */
package com.vmware.vise.data.common;

import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

@data(base="Object")
public class PropertyReference {
   public Object providerRef;
   public String propertyName;
   @optional
   public Object argument;
}
