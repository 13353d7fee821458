package com.vmware.vise.metadata.impl;

import com.vmware.vise.metadata.MetadataServiceRegistry;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.RelationshipDescriptor;
import com.vmware.vise.metadata.TypeDescriptor;
import com.vmware.vise.util.i18n.MessageLocalizer;

/**
 * The metadata registry as the services inside the data service use it.
 */
public interface MetadataServiceRegistryInternal extends MetadataServiceRegistry {
   /** Registers type descriptors with their ownership. */
   void registerTypeMetadata(TypeDescriptorEx[] descriptors, MessageLocalizer localizer);

   /** The localized descriptor of the type, or of all types for an empty name. */
   TypeDescriptor[] lookUpTypeDescriptors(String typeName);

   /** Whether the type is registered with EXPLICIT ownership. */
   boolean isTypeExplicit(String typeName);

   /** The supertypes of the type, nearest first, ending with "Object". */
   String[] getSupertypes(String typeName);

   /** The relationships from the source type and/or to the target type. */
   RelationshipDescriptor[] lookUpRelationshipDescriptors(String sourceType, String targetType);

   /** The properties of the type, or of all types for an empty name. */
   PropertyDescriptor[] lookUpPropertyDescriptors(String providerName);

   /** The descriptor of one property, or null. */
   PropertyDescriptor lookUpPropertyDescriptor(String providerName, String propertyName);
}
