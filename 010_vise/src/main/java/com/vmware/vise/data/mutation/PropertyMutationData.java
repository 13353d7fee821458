package com.vmware.vise.data.mutation;

import com.vmware.vise.core.model.data;

/**
 * The argument of a property mutation: the property parameter and the new data.
 */
@data(base="Object")
public class PropertyMutationData {
   /** The parameter of the property. */
   public Object propertyParameter;
   /** The data. */
   public Object data;
}
