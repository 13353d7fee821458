package com.vmware.vise.search.impl;

import com.vmware.vise.search.PropertyValue;
import com.vmware.vise.search.metadata.PropertyDescriptor;

/**
 * A {@link PropertyValue} that the result processing can fill in.
 */
interface PropertyValueInternal extends PropertyValue {
   void setProvider(Object provider);

   void setDescriptor(PropertyDescriptor descriptor);

   void setValue(Object value);

   void setGeneration(long generation);

   void setProviderModel(String providerModel);
}
