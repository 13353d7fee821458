package com.vmware.vise.search.metadata;

import com.vmware.vise.util.ValidationUtil;

/**
 * This class represents the event fired upon an {@link MetadataDirectory} change                               
 */
public class MetadataEvent {
   private DescriptorSource _descriptorSource;
   
   MetadataEvent(DescriptorSource descriptorSource) { 
      ValidationUtil.paramsNotNull(descriptorSource);
      _descriptorSource = descriptorSource;      
   }

   /**
    * @return the descriptor source flushed to the directory.
    */
   public DescriptorSource getDescriptorSource() {
      return _descriptorSource;
   }
}
