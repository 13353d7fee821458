package com.vmware.vise.search.metadata;

/**
 * This is a wrapper around another relationship descriptor directory to provide
 * support for legacy code flavor. 
 */
public final class LegacyRelationDescriptorDirectory 
extends RelationDescriptorDirectoryBase {

   private final RelationDescriptorDirectoryBase _fallback;

   /**
    * @param legacyRelationsDir  the directory to wrap
    * @param types will be used to create relation descriptors from properties
    *    with legacy code flavor.
    * @param properties provides access to legacy property descriptors for 
    *    relation descriptor creation.
    */
   public LegacyRelationDescriptorDirectory(
            RelationDescriptorDirectoryBase legacyRelationsDir, 
            TypeDescriptorDirectory types,
            PropertyDescriptorDirectory properties) {
      super(types, properties);
      _fallback = legacyRelationsDir;
   }

   @Override 
   public RelationDescriptor getRelationDescriptor(
            PropertyDescriptor relProp) {
      RelationDescriptor result = getDescriptorByKeyWithFallback(relProp);
      if (result == null) {
         result = createRelationshipDescriptor(CodeFlavor.LEGACY, relProp);
      }
      return result;
   }

   @Override 
   public RelationDescriptor getRelationDescriptor(
            String dcDefId) {
      return getDescriptorByKeyWithFallback(dcDefId);
   }

   private RelationDescriptor getDescriptorByKeyWithFallback(Object key) {
      RelationDescriptor result = getDescriptorByKey(key, true);
      if (result == null) {
         result = _fallback.getDescriptorByKey(key, false);
      }
      return result;
   }

}
