package com.vmware.vise.metadata.util;

import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.metadata.DataElementDescriptor;
import com.vmware.vise.metadata.Descriptor;

import java.net.URI;

/**
 * Static helpers for building references to metadata descriptors.
 */
public class MetadataUtil {
   
   /**
    * Create a URI that references the given descriptor.
    *
    * @param descriptor Descriptor to reference
    * @return           URI referencing <code>descriptor</code>.
    */
   public static URI toProviderRef(Descriptor descriptor) {
      // fails fast on a null descriptor
      descriptor.toString();
      String key;
      if(descriptor instanceof DataElementDescriptor) {
         // if this is a data element, qualify the name with its provider
         key = String.format("%1$s-%2$s", ((DataElementDescriptor)descriptor).providerName, descriptor.name);
      } else {
         key = descriptor.name;
      }
      // The runtime class's simple name is used, so each Descriptor subclass passes a different
      // first argument.
      return DefaultUriSchemeUtil.createUri(descriptor.getClass().getSimpleName(), key);
   }

}
