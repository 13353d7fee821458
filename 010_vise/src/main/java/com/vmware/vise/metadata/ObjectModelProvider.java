package com.vmware.vise.metadata;

/**
 * Knows the type hierarchy of some types.
 */
public interface ObjectModelProvider {
   /** The direct supertype of the type, or null. */
   String getImmediateSuperType(String typeName);

   /** All supertypes of the type, nearest first; empty when unknown. */
   String[] getSuperTypes(String typeName);
}
