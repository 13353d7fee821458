package com.vmware.vise.metadata;

import com.vmware.vise.util.i18n.MessageLocalizer;

/**
 * Where plug-ins register the descriptors of their types, relationships and properties,
 * with the localizer of their message keys.
 */
public interface MetadataServiceRegistry {
   /** Registers type descriptors. */
   void registerTypeMetadata(TypeDescriptor[] descriptors, MessageLocalizer localizer);

   /** Registers relationship descriptors. */
   void registerRelationshipMetadata(RelationshipDescriptor[] descriptors,
         MessageLocalizer localizer);

   /** Registers property descriptors. */
   void registerPropertyMetadata(PropertyDescriptor[] descriptors, MessageLocalizer localizer);
}
