package com.vmware.vise.search.metadata;

/**
 * A query function defined in the search metadata.
 */
public interface FunctionDescriptor {
   String getName();

   /**
    * @return the function's definition, as query text
    */
   String getDefinition();

   /**
    * @return the names of the other functions that the definition calls
    */
   String[] getReferencedFunctionNames();
}
