package com.vmware.vise.search.metadata;

/**
 * Gives the function descriptors by name.
 */
public interface FunctionDescriptorDirectory {
   FunctionDescriptor getFunctionDescriptor(String functionName);
}
