package com.vmware.vise.search.metadata;

/**
 * A {@link TypeDescriptor} describes a type
 */
public interface TypeDescriptor extends Descriptor {

   /**
    * Gets the VMODL1 or VMODL2 name of type.
    *
    * @return the type this descriptor describes
    */
   String getType();

   /**
    * Gets the alias of the type. For a ManagedEntityType this would be a
    * simple type, i.e. "Host" for "ManagedEntity.Host"
    *
    * @return the alias
    */
   String getAlias();

   /**
    *
    * @return the flag showing if the given resource is a global resource
    */
   boolean isGlobalResource();

   /**
    * gets the name of type for UI display.
    *
    * @return the title
    */
   String getTitle();

   /**
    * Get the name of supertype for which this TypeDescriptor was generated.
    * Null for other type descriptors.
    *
    * @return the supertype name.
    */
   String getSupertype();
}
