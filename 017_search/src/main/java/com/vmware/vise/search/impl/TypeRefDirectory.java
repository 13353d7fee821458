package com.vmware.vise.search.impl;

import com.vmware.vise.search.TypeRef;

/**
 * Gives the {@link TypeRef} of a namespace-qualified type name.
 */
public interface TypeRefDirectory {
   /**
    * @return the type reference, or null for a null name
    */
   TypeRef getTypeRef(String type);
}
