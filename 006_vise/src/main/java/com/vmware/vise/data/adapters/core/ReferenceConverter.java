package com.vmware.vise.data.adapters.core;

import com.vmware.vapi.std.DynamicID;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.adapters.core.tagging.InventoryServiceTaggingIdConverter;
import com.vmware.vise.data.uri.VapiUriSchemeUtil;
import com.vmware.vise.search.model.ModelUtils;

import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * This class takes care for mapping VISE relevant information to DS Core
 * counterparts.
 *
 * Right now it contains methods for on model object references, relationship
 * property and field values.
 */
public final class ReferenceConverter {

   /**
    * Enumeration of all possible types of foreign key value in core data
    * services. Unless otherwise stated, foreign keys involving a given type of
    * objects defined by an extension, are represented by the model key of such
    * objects - see {@link #MODEL_KEY}.
    */
   public static enum CoreForeignKeyType {
      /**
       * Represents the cases when the type of foreign keys is actually the same
       * as that of model keys. This mode exists solely to avoid special-cases
       * handling of core property values in places where this gets in the way.
       */
      MODEL_KEY,
      /**
       * Represents core data services foreign keys in the form
       * {@link DynamicID}.
       */
      TYPED_ID;
   }

   /**
    * Converts a VISE resource reference to the key of the resource object in
    * the DS Core model. A {@link ManagedObjectReference} is validated and
    * returned as is; for a vAPI URI the id is returned.
    *
    * @throws UnsupportedOperationException
    *            if the reference is neither a {@link ManagedObjectReference}
    *            nor a vAPI URI.
    *
    * @param coreModelKey
    *           Resource object reference in VISE model
    *
    * @return Key for resource object in DS Core model
    */
   public static Object toCoreModelKey(Object coreModelKey) {
      // Validate.notNull rejects null with IllegalArgumentException.
      Validate.notNull(coreModelKey);
      if (coreModelKey instanceof ManagedObjectReference) {
         ManagedObjectReference mor = (ManagedObjectReference)coreModelKey;
         // A MOR must have a non-empty type, value and server guid. It is then returned as the
         // same instance.
         validateMor(mor);

         return coreModelKey;
      } else if (coreModelKey instanceof URI
            && VapiUriSchemeUtil.isVapiUri((URI) coreModelKey)) {
         // Only the id part of a vAPI URI is kept. A URI that is not a vAPI URI falls through to
         // the exception.
         return VapiUriSchemeUtil.getId((URI) coreModelKey);
      } else {
         throw new UnsupportedOperationException(
               "Not supported VISE reference: " + coreModelKey.toString());
      }
   }

   /**
    * Converts key for resource object in DS Core data service to key for
    * resource object in VISE core data model. The conversion logic deals with
    * the differences between the internal representation used in DS Core
    * services and VISE and cannot contain checks because these can be
    * performed even without having search model extension initialized.
    *
    * @param coreModelKey
    *           Key for resource object in DS Core model
    * @param resourceType
    *           the resource type of the provided resource object in DS Core
    *           model
    *
    * @return Resource object key in VISE model
    */
   public static Object toViseResourceReference(Object coreModelKey, String resourceType) {
      Validate.notNull(coreModelKey);
      Validate.notEmpty(resourceType);

      // For VMODL2 type names the key must be a String, since it is cast to build the vAPI URI.
      // Keys of any other type are returned unchanged.
      if (ModelUtils.isVmodl2Name(resourceType)) {
         return VapiUriSchemeUtil.createUri(resourceType, (String) coreModelKey);
      }

      return coreModelKey;
   }

   /**
    * Maps a model key of an object of an extension type into a foreign key to
    * this resource as used in DS Core data services. Naturally, for most of the
    * resource types, model keys are the same as core data service foreign key.
    * The few exceptions should be handled; the input argument
    * <code>coreForeignKeyType</code> controls the type of mapping. If it is set
    * to {@link CoreForeignKeyType#MODEL_KEY} it exists solely to avoid special
    * casing property values in cases when the foreign keys are actually model
    * keys, otherwise it represents a specific non-trivial mapping. This
    * argument should be obtained via {@link #getForeignKeyType(String)}. Any
    * new foreign key type should be added as enumeration value there.
    *
    * @param coreForeignKeyType
    *           the expected type of the core foreign key value.
    * @param modelKey
    *           the foreign model key that needs to be converted to core foreign
    *           key.
    * @param resourceType
    *           the resource type of the provided model key.
    * @return the converted model key to core foreign.
    */
   public static Object toCoreForeignKey(
         CoreForeignKeyType coreForeignKeyType,
         Object modelKey,
         String resourceType) {

      Validate.notNull(coreForeignKeyType, "keyType is required.");
      Validate.notNull(modelKey, "coreModelKey is required.");
      Validate.notEmpty(resourceType, "resourceType is required.");

      switch(coreForeignKeyType) {

         case MODEL_KEY:
            return modelKey;

         case TYPED_ID:
            // Only String keys are wrapped. Example: key "k" with resource type "T" becomes
            // DynamicID("T", "k"). Non-String keys such as MORs pass through unchanged.
            if (modelKey instanceof String) {
               return new DynamicID(resourceType, (String) modelKey);
            } else {
               return modelKey;
            }

         // Unreachable with the current constants; this branch guards against enum values added
         // later without a matching case.
         default:
            throw new IllegalStateException(
                  "Bug: unexpected CoreForeignKeyType: " + coreForeignKeyType);
      }
   }

   /**
    * Maps relationship type name to core type of expected foreign key value for
    * this relationship. In all cases where a foreign key is expected, it should
    * be a model key for an object of some extension type, except in some
    * special cases mapped here. Any new such type of foreign keys should
    * receive its own {@link CoreForeignKeyType} enumeration value and relevant
    * logic into {@link #toCoreForeignKey(CoreForeignKeyType, Object, String)}
    * and {@link #coreForeignKeyToModelKey(Object)}
    *
    * @param relationshipTypeName
    *           the name of the relationship type.
    * @return the expected core type of the foreign key value for the give
    *         relationship.
    */
   public static CoreForeignKeyType getForeignKeyType(String relationshipTypeName) {
      // Only this exact relationship name maps to TYPED_ID, and a null name throws
      // NullPointerException. Every other name uses MODEL_KEY.
      if (relationshipTypeName.equals("inventoryservice:InventoryServiceTagAssociation/entity")) {

         return CoreForeignKeyType.TYPED_ID;
      }

      return CoreForeignKeyType.MODEL_KEY;
   }

   /**
    * Converts a core data services foreign key value obtained from data service
    * property value into the model key for the resource object
    *
    * @param coreForeignKey
    *           the core foreign key value, as returned by retrieveProperties()
    *           as a property value of foreign key relationship type. This
    *           should correspond to the expected type, as determined by
    *           {@link #getForeignKeyType(String)} for the given relationship.
    * @return the model key for the resource object.
    */
   public static Object coreForeignKeyToModelKey(Object coreForeignKey) {
      Validate.notNull(coreForeignKey);

      // MORs are validated and vAPI URIs reduced to their id by toCoreModelKey. A non-vAPI URI
      // throws UnsupportedOperationException there.
      if (coreForeignKey instanceof ManagedObjectReference ||
            coreForeignKey instanceof URI) {

         return toCoreModelKey(coreForeignKey);

      } else if (coreForeignKey instanceof DynamicID) {
         // This reverses the TYPED_ID mapping. The type held in the DynamicID is dropped.
         return ((DynamicID)coreForeignKey).getId();

      } else if (coreForeignKey instanceof String) {
         // ManagedObjectReference is handled above

         return (String)coreForeignKey;

      } else {
         // Any other key type means the value does not match what getForeignKeyType predicted.
         throw new IllegalStateException(String.format(
               "Unsupported core foreign key type: [%s] %s",
               coreForeignKey.getClass().getName(),
               coreForeignKey));
      }
   }

   /**
    * Provides and validates resource object type based on the reference object
    * type.
    *
    * @param resourceObject
    *           Resource object key in DS Core model
    *
    * @throws UnsupportedOperationException
    *            if type of resource object is unknown
    * @return resource object type name
    */
   public static String getResourceObjectType(Object resourceObject) {
      Validate.notNull(resourceObject);
      if (resourceObject instanceof ManagedObjectReference) {
         ManagedObjectReference mor = (ManagedObjectReference)resourceObject;
         return getResourceTypeFromMor(mor);
      } else if (resourceObject instanceof URI &&
            VapiUriSchemeUtil.isVapiUri((URI) resourceObject)) {
         return VapiUriSchemeUtil.getType((URI) resourceObject);
      } else {
         String info = resourceObject == null
               ? "null"
               : String.format("[%s] %s", resourceObject.getClass().getName(), resourceObject.toString());
         throw new UnsupportedOperationException(
               "Resource object unsupported by DS Core: " + info);
      }
   }

   /**
    * Helper method to fetch VISE based type name from provided {@code mor}.
    */
   private static String getResourceTypeFromMor(ManagedObjectReference mor) {
      assert mor != null;
      // InventoryService tag name
      if (InventoryServiceTaggingIdConverter.isTaggingMor(mor)) {
         return InventoryServiceTaggingIdConverter.getTaggingResourceType(mor);
      }
      // Default resource type name
      return mor.getType();
   }

   /**
    * The checks run in the order type, value, server guid, so the message names the first empty
    * field. A null value counts as empty.
    */
   private static void validateMor(ManagedObjectReference mor) {
      if (StringUtils.isEmpty(mor.getType())) {
         throw new IllegalArgumentException("MoRef type must be not null or empty");
      }
      if (StringUtils.isEmpty(mor.getValue())) {
         throw new IllegalArgumentException("MoRef value must be not null or empty");
      }
      if (StringUtils.isEmpty(mor.getServerGuid())) {
         throw new IllegalArgumentException("MoRef server guid must be not null or empty");
      }
   }
}
