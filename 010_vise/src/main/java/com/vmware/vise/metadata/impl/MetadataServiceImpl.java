/*
 * Implements the metadata service by passing each query unchanged to the
 * MetadataServiceRegistryInternal given at construction, and returning its arrays as they come.
 * Null type names are passed through, so the registry decides what a null filter returns.
 */
package com.vmware.vise.metadata.impl;

import com.vmware.vise.metadata.MetadataService;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.RelationshipDescriptor;
import com.vmware.vise.metadata.TypeDescriptor;

/**
 * Provides an interface for accessing type, relationship and property metadata
 * that is kept in an already initialized MetadataServiceRegistryInternal
 */
public final class MetadataServiceImpl implements MetadataService {

   private final MetadataServiceRegistryInternal _metadataServiceRegistry;
   
   public MetadataServiceImpl(
         MetadataServiceRegistryInternal metadataServiceRegistry) {
      // Not checked for null; a null registry fails with NullPointerException on the first query,
      // not here.
      this._metadataServiceRegistry = metadataServiceRegistry;
   }
   
   @Override
   public TypeDescriptor[] getTypeMetadata(String typeName) {
      return _metadataServiceRegistry.lookUpTypeDescriptors(typeName);
   }

   @Override
   public RelationshipDescriptor[] getRelationshipMetadata(String type, String type1) {
      return _metadataServiceRegistry.lookUpRelationshipDescriptors(type, type1);
   }

   @Override
   public PropertyDescriptor[] getPropertyMetadata(String typeName) {
      return _metadataServiceRegistry.lookUpPropertyDescriptors(typeName);
   }

}
