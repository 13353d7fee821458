package com.vmware.vise.metadata;

import com.vmware.vise.core.model.data;

/**
 * A descriptor of a data element that a provider (type) owns.
 */
@data
public abstract class DataElementDescriptor extends Descriptor {
   /** The type that provides the element. */
   public String providerName;

   @Override
   protected void copyFieldsTo(Descriptor target, boolean isDeep) {
      super.copyFieldsTo(target, isDeep);
      if (target instanceof DataElementDescriptor) {
         ((DataElementDescriptor) target).providerName = providerName;
      }
   }
}
