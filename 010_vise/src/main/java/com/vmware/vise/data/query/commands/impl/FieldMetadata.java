package com.vmware.vise.data.query.commands.impl;

import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.NestedModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.commands.Relationship;

import java.lang.reflect.Field;

/**
 * Class used to hold the information about a property and the relationship
 * metadata associated with a field of a data model object.
 *
 */
public final class FieldMetadata {
   /**
    * Regex used to define alternative relationship
    * patterns.
    */
   private static final String MULTI_HOP_RELATIONSHIP_REGEX = "[,;]";


   /**
    * Reference to the field being described.
    */
   private final Field _field;

   /**
    * Simple name of the property.
    */
   private final String _propertyName;


   /**
    * Reference to the relationship specification defined. An array
    * supports multi-hop relationships as well.
    */
   private final RelationshipMetadata[] _relationships;

   /**
    * The data model metadata associated with the nested model.
    */
   private final DataModelMetadata<?> _nestedModel;

   /**
    * Create an instance using the given field.
    * Parse Property, NestedModel and Relationship annotations.
    */
   public FieldMetadata(Field field) {
      this._field = field;
      String propertyName = getPropertyName(field);
      String relationshipName = getRelationships(field);
      Class<?> modelClass = getNestedModelClass(field);

      // A field without Property gets an empty name, which the parser skips. Names are trimmed.
      this._propertyName =
         (propertyName != null) ? propertyName.trim() :
            ""; // defaults to simple property

      if (relationshipName != null) {
         // Either "," or ";" separates hops, so "a,b;c" gives three steps a, b, c in that order.
         // The segments are not trimmed, and trailing empty segments are dropped by split.
         String[] split =
            relationshipName.split(
               FieldMetadata.MULTI_HOP_RELATIONSHIP_REGEX);
         int i = 0; // see post-increment below
         // The array length equals the number of segments, and i walks it in order.
         this._relationships = new RelationshipMetadata[split.length];
         for (String relationship : split) {
            this._relationships[i++] = new RelationshipMetadata(relationship);
         }
      } else {
         // Null means the field has no Relationship annotation, and the parser attaches the
         // property directly to the inherited path.
         this._relationships = null;
      }


      if (modelClass != null) {
         @SuppressWarnings("unchecked")
         Class<DataModel> value = (Class<DataModel>) modelClass;
         // The nested model is parsed eagerly, recursing through its own annotated fields.
         this._nestedModel = new DataModelMetadata<DataModel>(value);
      } else {
         this._nestedModel = null;
      }
   }

   /**
    * Grab reference to the parsed field.
    * @return the parsed field
    */
   public Field getField() {
      return this._field;
   }

   /**
    * Returns the unique nested model associated with this field.
    *
    * @return the nested model
    */
   public DataModelMetadata<?> getNestedModel() {
      return this._nestedModel;
   }

   /**
    * Simple name of the property or empty string if no property is found.
    *
    * @return a non-null property name or an empty string
    */
   public String getPropertyName() {
      return this._propertyName;
   }

   /**
    * Returns an array with relationships defined for this field. The
    * array is used for multi-hop relationship, when at least two
    * hops are present. The array is <code>null</code> if the property
    * is valid for the default target type.
    *
    * @return the relationships associated with this field
    */
   public RelationshipMetadata[] getRelationships() {
      // The internal array itself is returned, not a copy.
      return this._relationships;
   }


   /**
    * Get a property annotation if exists.
    *
    * @param field a field to inspect
    * @return a property name or null if no property is found
    */
   private static String getPropertyName(Field field) {
      if (field.isAnnotationPresent(Property.class)) {
         Property property = field.getAnnotation(Property.class);
         return property.name();
      }

      return null;
   }

   /**
    * Returns the nested model class or null if there is no nested model. A nested
    * model has an association with nested models with a NestedModel annotation.
    * The annotation is valid for both single data objects as well as arrays.
    *
    * @param field a field to inspect.
    * @return decompose the class for an array of data models; returns the linked
    * class for other data model fields
    */
   private static Class<?> getNestedModelClass(Field field) {
      if (field.isAnnotationPresent(NestedModel.class)) {
         // Only a DataModel type or a one-dimensional array of one counts. A List, a nested array
         // or any other type gives null, so the annotation has no effect on such a field.
         Class<?> clazz = field.getType();

         // should be a DataModel class or an array of DataModelClass
         // for an array, let's return the class of the items in the array
         if (DataModel.class.isAssignableFrom(clazz)) {
            return clazz;
         } else if (clazz.isArray() && DataModel.class.isAssignableFrom(
            clazz.getComponentType())) {
            return clazz.getComponentType();
         }
      }

      return null;
   }


   /**
    * Get a field relationship if exists.
    *
    * @param field a field to inspect
    * @return a relationship or null if no relationship is found
    */
   private static String getRelationships(Field field) {
      if (field.isAnnotationPresent(Relationship.class)) {
         Relationship relation = field.getAnnotation(Relationship.class);
         return relation.name();
      }

      return null;
   }
}
