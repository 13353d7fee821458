package com.vmware.vise.data.query.commands.impl;

import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.NestedModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.commands.Relationship;
import com.vmware.vise.data.query.type;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * An object encapsulating data model metadata defined
 * for a data model object.
 *
 */
public final class DataModelMetadata<T extends DataModel> {
   /**
    * Reference to the data model class.
    */
   private final Class<T> _classDefinition;

   /**
    * Optional object type associated with the data model class.
    */
   private final String _targetType;

   /**
    * The list of field metadata descriptions.
    */
   private final List<FieldMetadata> _fieldMetadataList =
      new ArrayList<FieldMetadata>();

   /**
    * Constructor. Parsed all Property, NestedModel and Relationship based
    * fields. Parsed Type defnition.
    *
    * @param classDefinition
    */
   public DataModelMetadata(Class<T> classDefinition) {
      // A null class is rejected before any reflection is done.
      if (classDefinition == null) {
         throw new IllegalArgumentException(
            "The data model class can not be null.");
      }

      this._classDefinition = classDefinition;

      // get type associated with the data model class
      type typeAnnotation =
         this._classDefinition
            .getAnnotation(
               type.class);
      // The type annotation is optional; a null target type means none was declared.
      if (typeAnnotation != null) {
         _targetType = typeAnnotation.value();
      } else {
         _targetType = null;
      }

      // parse all fields with a Property, NestedModel or Relationship annotation
      for (Field field : this._classDefinition.getFields()) {
         // getFields() returns only public fields, inherited ones included. Annotated non-public
         // fields are ignored, and list order is not guaranteed to match declaration order.
         if (shouldFieldBeParsed(field)) {
            // Building FieldMetadata parses any nested model at once, so a model that nests its
            // own class, directly or indirectly, recurses without end.
            FieldMetadata fieldMetadata = new FieldMetadata(field);
            this._fieldMetadataList.add(fieldMetadata);
         }
      }

   }

   /**
    * Returns the class that describes data model fields.
    *
    * @return data model class
    */
   public Class<T> getDataModelClass() {
      return this._classDefinition;
   }

   /**
    * Returns field metadata (parsed before) for this data model class.
    *
    * @return list of metadata descriptors
    */
   public List<FieldMetadata> getFieldMatadata() {
      // The internal list itself is returned, so changes made by a caller alter this metadata.
      return this._fieldMetadataList;
   }

   /**
    * Returns the object type associated with the data model class
    * (from type annotation) or null if no type association.
    *
    * @return associated object type name or null
    */
   public String getTargetType() {
      return this._targetType;
   }

   /**
    * Check the requirements for parsing a field (see consideration
    * for fields with both Property and NestedModel annotation).
    * A field can be parsed only if it has one of the following
    * three annotations (Property, NestedModel, Relationship).
    *
    * @param field the data model field being considered
    * @return true if field should be parsed, false otherwise
    */
   private static boolean shouldFieldBeParsed(Field field) {

      boolean isProperty =
         field.isAnnotationPresent(Property.class);
      boolean isNested =
         field.isAnnotationPresent(NestedModel.class);
      boolean isRelationship =
         field.isAnnotationPresent(Relationship.class);

      // Only Property together with NestedModel is rejected; Relationship may appear with either
      // one.
      if (isProperty && isNested) {
         throw new IllegalArgumentException(
            "The field can not have both @Property and @NestedModel.");
      }

      return isProperty || isNested || isRelationship;
   }

}
