package com.vmware.vise.search.metadata;

import java.util.List;

/**
 * Gives the type descriptors by type name.
 */
public interface TypeDescriptorDirectory {
   TypeDescriptor getTypeDescriptor(String typeName);

   List<TypeDescriptor> getAllTypeDescriptors();

   boolean hasDescriptor(String typeName);
}
