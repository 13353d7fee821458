/*
 * Maps inventory-service tagging model and property names onto the cis tagging models, and wraps a
 * CoreQueryService so that callers can query with the inventory-service names. A static
 * initializer builds two unmodifiable lookup tables, one from model name to model translator and
 * one from property name to property translator. If the Tag type is not yet in the VMODL type map,
 * it also loads the dataservice bindings into the VMODL context. withInvSvcTagging hands both
 * tables and the delegate to PropertyTranslatingConnection. The nested PropertyValueTranslator
 * classes convert values both ways: onComparableValue turns filter values given in
 * inventory-service form (MORs, booleans) into cis form, and onPropertyValue turns result values
 * back into inventory-service form.
 */
package com.vmware.vise.data.adapters.core.tagging;

import com.vmware.cis.data.api.QuerySchema;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.cis.CisIdConverter;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vise.data.adapters.core.CoreQueryService;
import com.vmware.vise.search.model.ModelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * Provides mapping from the Tagging-specific Inventory Service property names
 * to the generic Tagging model from com.vmware.cis.tagging.
 */
public final class InventoryServiceTaggingQueryModel {
   /**
    * Inventory-service model names; these are the keys of TRANSLATOR_BY_MODEL, and each is the
    * prefix of its property names.
    */
   public static final String MODEL_INVSVC_TAG = "inventoryservice:InventoryServiceTag";
   public static final String MODEL_INVSVC_CATEGORY = "inventoryservice:InventoryServiceCategory";
   public static final String MODEL_INVSVC_TAG_ASSOCIATION = "inventoryservice:InventoryServiceTagAssociation";
   /**
    * Property names are the model name, a slash and a simple name, e.g.
    * "inventoryservice:InventoryServiceTag/name"; these are the keys of TRANSLATOR_BY_PROPERTY.
    */
   public static final String PROPERTY_INVSVC_TAG_NAME = MODEL_INVSVC_TAG + "/name";
   public static final String PROPERTY_INVSVC_TAG_DESCRIPTION = MODEL_INVSVC_TAG + "/description";
   public static final String PROPERTY_INVSVC_TAG_CATEGORY = MODEL_INVSVC_TAG + "/category";
   public static final String PROPERTY_INVSVC_TAG_CATEGORY_NAME = MODEL_INVSVC_TAG + "/categoryName";
   public static final String PROPERTY_INVSVC_CATEGORY_NAME = MODEL_INVSVC_CATEGORY + "/name";
   public static final String PROPERTY_INVSVC_CATEGORY_DESCRIPTION = MODEL_INVSVC_CATEGORY + "/description";
   public static final String PROPERTY_INVSVC_CATEGORY_MULTIPLE_CARDINALITY = MODEL_INVSVC_CATEGORY + "/multipleCardinality";
   public static final String PROPERTY_INVSVC_CATEGORY_CHILD_TAGS = MODEL_INVSVC_CATEGORY + "/childTags";
   /**
    * A single entity type that the category can be associated with.
    */
   public static final String PROPERTY_INVSVC_CATEGORY_ASSOCIABLE_ENTITY_TYPE = MODEL_INVSVC_CATEGORY + "/associableEntityType";
   /**
    * A single entity type name that the category can be associated with.
    */
   public static final String PROPERTY_INVSVC_CATEGORY_ASSOCIABLE_ENTITY_TYPE_NAME = MODEL_INVSVC_CATEGORY + "/associableEntityTypeName";
   /**
    * A property whether the category is associable with all entity types.
    */
   public static final String PROPERTY_INVSVC_CATEGORY_ASSOCIABLE_WITH_ALL = MODEL_INVSVC_CATEGORY + "/associableWithAllEntityTypes";
   /**
    * Simple names reused to build the association property names, e.g.
    * "inventoryservice:InventoryServiceTagAssociation/tag".
    */
   public static final String SIMPLE_PROPERTY_TAG = "tag";
   public static final String SIMPLE_PROPERTY_ENTITY = "entity";
   public static final String PROPERTY_INVSVC_TAG_ASSOCIATION_TAG = MODEL_INVSVC_TAG_ASSOCIATION + "/" + SIMPLE_PROPERTY_TAG;
   public static final String PROPERTY_INVSVC_TAG_ASSOCIATION_ENTITY = MODEL_INVSVC_TAG_ASSOCIATION + "/" + SIMPLE_PROPERTY_ENTITY;
   public static final String RELATION_INVSVC_TAG = "inventoryservice" + ":tag";
   public static final String RELATION_ENTITY = "entity";

   /**
    * Assigned once in the static initializer and then wrapped unmodifiable, so every connection
    * built by withInvSvcTagging shares the same read-only tables.
    */
   private static Map<String, ModelTranslator> TRANSLATOR_BY_MODEL;
   private static Map<String, PropertyTranslator> TRANSLATOR_BY_PROPERTY;

   static {
      // Each model entry pairs a cis model name with MorToId for key values and a
      // FixedValueTranslator built from the cis type name and the inventory-service model name.
      Map<String, ModelTranslator> modelNameMap = new HashMap<String, ModelTranslator>();
      modelNameMap.put(MODEL_INVSVC_TAG,
         new ModelKeyAndTypeModelTranslator("com.vmware.cis.tagging.TagModel",
            new MorToId(),
            new FixedValueTranslator("com.vmware.cis.tagging.Tag",
               MODEL_INVSVC_TAG)));
      modelNameMap.put(MODEL_INVSVC_CATEGORY,
         new ModelKeyAndTypeModelTranslator("com.vmware.cis.tagging.CategoryModel",
            new MorToId(),
            new FixedValueTranslator("com.vmware.cis.tagging.Category",
               MODEL_INVSVC_CATEGORY)));
      modelNameMap.put(MODEL_INVSVC_TAG_ASSOCIATION,
         new ModelKeyAndTypeModelTranslator("com.vmware.cis.tagging.TagAssociationModel",
            new MorToId(),
            new FixedValueTranslator("com.vmware.cis.tagging.TagAssociation",
               MODEL_INVSVC_TAG_ASSOCIATION)));
      TRANSLATOR_BY_MODEL = Collections.unmodifiableMap(modelNameMap);

      Map<String, PropertyTranslator> propertyNameMap = new HashMap<String, PropertyTranslator>();
      // aliasOf entries pass no value translator here, so the mapping only renames the property;
      // the PropertyInfo declares it filterable as a STRING.
      propertyNameMap.put(PROPERTY_INVSVC_TAG_NAME,
         NameAndValuePropertyTranslator.aliasOf(
            "com.vmware.cis.tagging.TagModel/name",
            QuerySchema.PropertyInfo.forFilterableProperty(QuerySchema.PropertyType.STRING)));
      propertyNameMap.put(PROPERTY_INVSVC_TAG_DESCRIPTION,
         NameAndValuePropertyTranslator.aliasOf("com.vmware.cis.tagging.TagModel/description",
            QuerySchema.PropertyInfo.forFilterableProperty(QuerySchema.PropertyType.STRING)));
      // The cis category id is a tagging id string, while the inventory-service side uses a MOR,
      // so MorToId converts filter values and results in both directions.
      propertyNameMap.put(PROPERTY_INVSVC_TAG_CATEGORY,
         NameAndValuePropertyTranslator.derivedFrom(
            "com.vmware.cis.tagging.TagModel/categoryId",
            new MorToId(),
            QuerySchema.PropertyInfo.forFilterableProperty(QuerySchema.PropertyType.ID)));
      propertyNameMap.put(PROPERTY_INVSVC_TAG_CATEGORY_NAME,
         NameAndValuePropertyTranslator.aliasOf(
            "com.vmware.cis.tagging.TagModel/categoryName",
            QuerySchema.PropertyInfo.forFilterableProperty(QuerySchema.PropertyType.STRING)));
      propertyNameMap.put(PROPERTY_INVSVC_CATEGORY_NAME,
         NameAndValuePropertyTranslator.aliasOf(
            "com.vmware.cis.tagging.CategoryModel/name",
            QuerySchema.PropertyInfo.forFilterableProperty(QuerySchema.PropertyType.STRING)));
      propertyNameMap.put(PROPERTY_INVSVC_CATEGORY_DESCRIPTION,
         NameAndValuePropertyTranslator.aliasOf(
            "com.vmware.cis.tagging.CategoryModel/description",
            QuerySchema.PropertyInfo.forFilterableProperty(QuerySchema.PropertyType.STRING)));
      // The cis cardinality string becomes a boolean on the inventory-service side; see
      // CategoryMultipleCardinality for the mapping.
      propertyNameMap.put(PROPERTY_INVSVC_CATEGORY_MULTIPLE_CARDINALITY,
         NameAndValuePropertyTranslator.derivedFrom(
            "com.vmware.cis.tagging.CategoryModel/cardinality",
            new CategoryMultipleCardinality(),
            QuerySchema.PropertyInfo.forFilterableProperty(QuerySchema.PropertyType.BOOLEAN)));
      // Declared non-filterable; MorArrayToIdCollection also rejects any filter value on it.
      propertyNameMap.put(PROPERTY_INVSVC_CATEGORY_CHILD_TAGS,
         NameAndValuePropertyTranslator.derivedFrom(
            "com.vmware.cis.tagging.CategoryModel/tags",
            new MorArrayToIdCollection(),
            QuerySchema.PropertyInfo.forNonFilterableProperty()));
      // The entity type and entity type name properties both read associableTypes through the same
      // translator, so they yield the same value.
      propertyNameMap.put(PROPERTY_INVSVC_CATEGORY_ASSOCIABLE_ENTITY_TYPE,
         NameAndValuePropertyTranslator.derivedFrom(
            "com.vmware.cis.tagging.CategoryModel/associableTypes",
            new CategoryAssociableEntityType(),
            QuerySchema.PropertyInfo.forNonFilterableProperty()));
      propertyNameMap.put(PROPERTY_INVSVC_CATEGORY_ASSOCIABLE_ENTITY_TYPE_NAME,
         NameAndValuePropertyTranslator.derivedFrom(
            "com.vmware.cis.tagging.CategoryModel/associableTypes",
            new CategoryAssociableEntityType(),
            QuerySchema.PropertyInfo.forNonFilterableProperty()));
      // Derived from the same associableTypes source: an empty list means the category applies to
      // all entity types.
      propertyNameMap.put(PROPERTY_INVSVC_CATEGORY_ASSOCIABLE_WITH_ALL,
         NameAndValuePropertyTranslator.derivedFrom(
            "com.vmware.cis.tagging.CategoryModel/associableTypes",
            new CategoryAssociableWithAllEntityTypes(),
            QuerySchema.PropertyInfo.forNonFilterableProperty()));
      // The association's tag id is a tagging id, so it uses the same MOR-to-id conversion as the
      // tag category property.
      propertyNameMap.put(PROPERTY_INVSVC_TAG_ASSOCIATION_TAG,
         NameAndValuePropertyTranslator.derivedFrom(
            "com.vmware.cis.tagging.TagAssociationModel/tagId",
            new MorToId(),
            QuerySchema.PropertyInfo.forFilterableProperty(QuerySchema.PropertyType.ID)));
      // The associated object can be of any inventory type, so AssociationEntity works with
      // DynamicID rather than a tagging id.
      propertyNameMap.put(PROPERTY_INVSVC_TAG_ASSOCIATION_ENTITY,
         NameAndValuePropertyTranslator.derivedFrom(
            "com.vmware.cis.tagging.TagAssociationModel/objectId",
            new AssociationEntity(),
            QuerySchema.PropertyInfo.forFilterableProperty(QuerySchema.PropertyType.ID)));
      TRANSLATOR_BY_PROPERTY = Collections.unmodifiableMap(propertyNameMap);

      // initialize the context, if the Tagging types are not already registered
      Class<Tag> tagClass = Tag.class;
      // Looks up the Tag type by the value of its wsdlName annotation; initContext runs only when
      // that type is not yet registered.
      if (VmodlTypeMap.Factory.getTypeMap().getVmodlType(tagClass.getAnnotation(wsdlName.class).value()) == null) {
         // The current context class loader is saved so the finally block can restore it whether
         // loading succeeds or fails.
         final ClassLoader original = Thread.currentThread().getContextClassLoader();
         // use the class loader of this class as the context class loader
         // while the dataservice bindings are loaded into the VMODL context
         final ClassLoader inserted = InventoryServiceTaggingQueryModel.class.getClassLoader();
         Thread.currentThread().setContextClassLoader(inserted);
         try {
            // Loads the bindings under the "com.vmware.vim.binding.dataservice" package into the
            // global VMODL context.
            VmodlContext.initContext(new String[] {"com.vmware.vim.binding.dataservice"});
         } catch (RuntimeException e) {
            // Thrown from a static initializer, this surfaces to the first user of the class as an
            // ExceptionInInitializerError, and the class cannot be used after that.
            throw new IllegalStateException(
                  "Could not load VMODL1 bindings for Tagging into the global VMODL1 context",
                  e);
         } finally {
            Thread.currentThread().setContextClassLoader(original);
         }
      }
   }

   public static CoreQueryService withInvSvcTagging(final CoreQueryService delegate) {
      // A null delegate fails here with IllegalArgumentException from commons-lang Validate.
      Validate.notNull(delegate);
      // Each call returns a new wrapper around the given delegate, while all wrappers share the
      // static translator tables.
      return new PropertyTranslatingConnection(delegate,
         TRANSLATOR_BY_MODEL, TRANSLATOR_BY_PROPERTY);
   }

   /**
    * Converts between tagging MORs (inventory-service side) and tagging id strings (cis side).
    */
   private static final class MorToId implements PropertyValueTranslator {
      @Override
      public Object onComparableValue(String propertyName, Object value) {
         // A null filter value passes through as null.
         if (value == null) {
            return null;
         }

         // A multi-valued filter is converted element by element in iteration order; two MORs, for
         // example, become a list of two id strings, and any non-MOR element fails the whole call.
         if (value instanceof Collection<?>) {
            Collection<?> collection = (Collection<?>) value;
            List<String> result = new ArrayList<String>(collection.size());
            for (Object element : collection) {
               result.add(toId(propertyName, element));
            }
            return result;
         } else {
            return toId(propertyName, value);
         }
      }

      @Override
      public Object onPropertyValue(String propertyName, Object value) {
         if (value == null) {
            return null;
         } else {
            // The assertion runs only with assertions enabled; otherwise a non-String value fails
            // at the cast with ClassCastException.
            assert (value instanceof String);
            return InventoryServiceTaggingIdConverter.taggingIdToMor((String) value);
         }
      }

      private static String toId(String propertyName, Object value) {
         assert (value != null);
         // Anything that is not a MOR is rejected here, including an id that is already a string.
         if (!(value instanceof ManagedObjectReference)) {
            // filtering by property of incompatible type has been specified
            throw new IllegalArgumentException(String.format(
               "Expected ManagedObjectReference comparable value for property '%s' but found %s",
               propertyName, value.getClass()));
         }
         return InventoryServiceTaggingIdConverter.taggingMorToId((ManagedObjectReference) value);
      }
   }

   /**
    * Does the same as {@link MorToId}, but uses the VMODL2 constructs.
    */
   private static final class AssociationEntity implements PropertyValueTranslator {
      /**
       * Expects a non-null value; a single DynamicID or MOR gives one DynamicID, and a collection
       * gives a list of them in iteration order.
       */
      public Object onComparableValue(String propertyName, Object value) {
         assert (value != null);
         if (value instanceof Collection<?>) {
            Collection<?> collection = (Collection<?>) value;
            List<DynamicID> result = new ArrayList<DynamicID>(collection.size());
            for (Object element : collection) {
               result.add(toDynamicID(propertyName, element));
            }
            return result;
         } else {
            return toDynamicID(propertyName, value);
         }
      }

      /**
       * Turns a DynamicID from results back into inventory-service form; null passes through, and
       * any other type is rejected.
       */
      public Object onPropertyValue(String propertyName, Object value) {
         if (value == null) {
            return null;
         } else if (!(value instanceof DynamicID)) {
            throw new IllegalArgumentException(String.format(
               "Expected DynamicID value for property '%s' but found %s",
               propertyName, value.getClass()));
         }
         DynamicID id = (DynamicID) value;
         // Ids whose type is already a VMODL2 name are returned unchanged; any other id is decoded
         // through CisIdConverter.fromGlobalCisId from its id and type.
         if (ModelUtils.isVmodl2Name(id.getType())) {
            return id;
         }
         return CisIdConverter.fromGlobalCisId(id.getId(), id.getType());
      }

      private static DynamicID toDynamicID(String propertyName, Object value) {
         assert (value != null);
         // A DynamicID is accepted as is, so callers may filter with either VMODL1 MORs or VMODL2
         // ids.
         if (value instanceof DynamicID) {
            return (DynamicID) value;
         } else if (value instanceof ManagedObjectReference) {
            ManagedObjectReference mor = (ManagedObjectReference) value;
            String type = mor.getType();
            // The global id is built from the MOR together with its server guid, and the MOR type
            // is kept as the DynamicID type.
            String id = CisIdConverter.toGlobalCisId(mor, mor.getServerGuid());
            return new DynamicID(type, id);
         } else {
            throw new IllegalArgumentException(String.format(
               "Unexpected comparable value for property '%s': %s",
               propertyName, value.getClass()));
         }
      }
   }

   /**
    * Result-only translator: filter values are always rejected, and a result collection of tagging
    * ids becomes a MOR array.
    */
   private static final class MorArrayToIdCollection implements PropertyValueTranslator {
      @Override
      public Object onComparableValue(String propertyName, Object value) {
         // Throws for every value, null included, because filtering by this array property is not
         // supported.
         throw new IllegalArgumentException("Cannot filter by array property " + propertyName);
      }

      @Override
      public Object onPropertyValue(String propertyName, Object value) {
         if (value == null) {
            return null;
         } else if (!(value instanceof Collection)) {
            throw new IllegalArgumentException(String.format(
               "Expected java.util.Collection value for property '%s' but found: %s",
               propertyName, value.getClass()));
         }

         return InventoryServiceTaggingIdConverter.taggingIdsToMorArray((Collection<?>) value);
      }
   }

   /**
    * Maps the boolean inventory-service property to the cis cardinality strings "MULTIPLE" and
    * "SINGLE".
    */
   private static final class CategoryMultipleCardinality implements PropertyValueTranslator {
      private static final String CARDINALITY_MULTIPLE = "MULTIPLE";
      private static final String CARDINALITY_SINGLE = "SINGLE";

      @Override
      public Object onComparableValue(String propertyName, Object value) {
         // A null filter value fails with IllegalArgumentException.
         Validate.notNull(value); // null not allowed

         Boolean multiple;
         if (value instanceof Boolean) {
            multiple = (Boolean) value;
         } else if (value instanceof String) {
            // Boolean.valueOf gives true only for "true", ignoring case, so "TRUE" maps to
            // MULTIPLE while "yes" or "1" map to SINGLE.
            multiple = Boolean.valueOf((String) value);
         } else {
            throw new IllegalArgumentException(String.format(
               "Unexpected comparable value for property '%s' : %s",
               PROPERTY_INVSVC_CATEGORY_MULTIPLE_CARDINALITY, value.getClass()));
         }

         // Example: true or "true" gives "MULTIPLE"; false or "false" gives "SINGLE".
         return multiple ? CARDINALITY_MULTIPLE : CARDINALITY_SINGLE;
      }

      @Override
      public Object onPropertyValue(String propertyName, Object value) {
         if (value == null) {
            return null;
         } else if (!(value instanceof String)) {
            throw new IllegalArgumentException(String.format(
               "Unexpected value for property '%s' : %s",
               "com.vmware.cis.tagging.CategoryModel/cardinality", value.getClass()));
         }

         // Only the exact string "MULTIPLE" yields true; "SINGLE" and any other string yield
         // false.
         return CARDINALITY_MULTIPLE.equals(value);
      }
   }

   /**
    * Translates the category associable types property
    * to {@link InventoryServiceTaggingQueryModel#PROPERTY_INVSVC_CATEGORY_ASSOCIABLE_ENTITY_TYPE} and
    * {@link InventoryServiceTaggingQueryModel#PROPERTY_INVSVC_CATEGORY_ASSOCIABLE_ENTITY_TYPE_NAME}.
    */
   private static final class CategoryAssociableEntityType implements PropertyValueTranslator {

      @Override
      public Object onComparableValue(String propertyName, Object value) {
         // Matches the non-filterable registration of both properties that use this translator.
         throw new UnsupportedOperationException("Property is not filterable: " + propertyName);
      }

      @Override
      public Object onPropertyValue(String propertyName, Object value) {
         if (value == null) {
            return null;
         }
         assert (value instanceof Collection);
         Collection<?> collection = (Collection<?>) value;
         // An empty list of associable types becomes null rather than an empty array.
         if (collection.isEmpty()) {
            return null;
         }
         // A non-empty collection becomes an Object array holding the same elements in its
         // iteration order.
         return collection.toArray();
      }
   }

   /**
    * Used to compute {@link InventoryServiceTaggingQueryModel#PROPERTY_INVSVC_CATEGORY_ASSOCIABLE_WITH_ALL}.
    */
   private static final class CategoryAssociableWithAllEntityTypes implements PropertyValueTranslator {

      @Override
      public Object onComparableValue(String propertyName, Object value) {
         throw new UnsupportedOperationException("Property is not filterable: " + propertyName);
      }

      @Override
      public Object onPropertyValue(String propertyName, Object value) {
         // The value is cast straight to a Collection, with no type check first.
         Collection<?> associableTypes = (Collection<?>) value;
         // An empty associableTypes list means associable with all types; e.g. an empty list gives
         // true, and a list holding one type gives false.
         Object associableWithAll = associableTypes.isEmpty();
         // The boolean is wrapped in a one-element array, not returned as a bare Boolean.
         return new Object[] { associableWithAll };
      }
   }
}
