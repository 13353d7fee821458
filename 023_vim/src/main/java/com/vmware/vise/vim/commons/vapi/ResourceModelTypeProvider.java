package com.vmware.vise.vim.commons.vapi;

import com.vmware.vapi.bindings.type.StructType;

/**
 * Gives the vAPI type of a resource model by its canonical name.
 */
public interface ResourceModelTypeProvider {

   /**
    * @return the type, null when this provider does not know the model
    */
   StructType getResourceModelType(String modelCanonicalName);
}
