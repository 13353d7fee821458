package com.vmware.vise.search.metadata;

/**
 * A relation has its own symbolic id and is reached through a property of the source type.
 */
public interface RelationDescriptor extends Descriptor {
   /**
    * @return relation symbolic name
    */
   String getId();

   /**
    * @return Full qualified name of the source type
    */
   String getSourceType();

   /**
    * @return Name of the source type property
    */
   String getPropertyName();

   /**
    * @return Related relation Id or null
    */
   String getInverseId();

}
