package com.vmware.vise.search.metadata;

/**
 * Interface that contains methods for accessing {@link RelationDescriptor}
 * objects.
 */
public interface RelationDescriptorDirectory {

   /**
    * Returns {@link RelationDescriptor} corresponding to given {@link PropertyDescriptor}
    */
   RelationDescriptor getRelationDescriptor(PropertyDescriptor propertyDescriptor);

   /**
    * Returns {@link RelationDescriptor} corresponding to given name
    */
   RelationDescriptor getRelationDescriptor(String name);

}
