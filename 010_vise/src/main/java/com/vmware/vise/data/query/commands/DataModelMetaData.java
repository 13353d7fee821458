package com.vmware.vise.data.query.commands;

import com.vmware.vise.data.query.type;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents the meta-data for a DataModel class:
 *
 * <ul>
 * <li>The class definition itself
 * <li>The source entity type for the data model
 * <li>The fields backing properties in the source entity type
 * <li>The set of related entities (or "relations")
 * <li>A Map of field containers for each relation
 * </ul>
 *
 * This class performs certain validations for a DataModel class, detailed in
 * the constructor API documentation.
 *
 * @param <T>
 *           the type of the DataModel class that this class represents meta-data
 *           for.
 *
 */
final class DataModelMetaData<T extends DataModel> {

   /** The DataModel class definition. */
   private final Class<T> _classDefinition;

   /** The type of the source entity. */
   private final String _sourceEntityType;

   /**
    * A field container holding the fields mapped directly to the source entity
    * properties.
    */
   private final FieldContainer _sourceEntityFields;

   /**
    * Set of distinct values of labels used to define relationships on this
    * DataModel.
    */
   private final Set<String> _relations;

   /**
    * Map of FieldContainer instances corresponding to the relationships defined
    * for this DataModel. The Map is keyed by relationship label String values.
    */
   private final Map<String, FieldContainer> _fieldsByRelationship;

   /**
    * Class constructor. Creates a DataModel metadata object.
    *
    * @param dataModelClass
    *           Class object that will provide metadata for a DataModel instance.
    *           Must be non-null and must carry the type annotation. There must
    *           be at most a single entity reference field (a field annotated
    *           with Relationship but not with Property) per relationship label.
    * @throws IllegalArgumentException
    *           if the class is null or has no type annotation.
    * @throws IllegalStateException
    *           if more than one entity reference field is defined for the same
    *           relationship label.
    */
   DataModelMetaData(Class<T> dataModelClass) {

      if (dataModelClass == null) {
         throw new IllegalArgumentException("must povide a class definition");
      }

     // The annotation value becomes the PropertySpec type of every query generated from this
     // metadata.
     if (dataModelClass.isAnnotationPresent(type.class)) {
         _sourceEntityType = dataModelClass.getAnnotation(type.class).value();
     } else {
         throw new IllegalArgumentException("must specify source entity type");        
     }

      // getFields returns only public fields, including inherited ones. Non-public fields never
      // reach any of the sets below.
      Field[] fieldsFromClassDefinition = dataModelClass.getFields();

      Set<Field> propertyFields =
         getPropertyFields(fieldsFromClassDefinition);

      // Labels come from every Relationship-annotated field, with or without Property, so each
      // label gets an entry in every per-relation map built later.
      Set<String> relations = getRelations(fieldsFromClassDefinition);

      // Relationship fields are split into two groups: with Property they are related properties,
      // without it they are entity reference fields.
      Set<Field> relatedEntityFields = getRelatedEntityFields(
            fieldsFromClassDefinition);

      Set<Field> relatedPropertyFields =
         getRelatedPropertyFields(propertyFields);

      _relations = relations;

      _classDefinition = dataModelClass;

      // Generation of the source entity FieldContainer is independent
      // of relations, so this is done here in the constructor.
      _sourceEntityFields = getSourceEntityFieldContainer(propertyFields);

      // Throws IllegalStateException when two entity reference fields share a label, for example
      // fields a and b both annotated with Relationship "x" and neither with Property.
      _fieldsByRelationship = getRelatedEntityFieldContainers(relations,
            relatedPropertyFields, relatedEntityFields);
   }

   /**
    * Returns the class definition for the data model. The class definition
    * object will not be null.
    *
    * @return The class definition for the data model.
    */
   Class<T> getClassDefinition() {

      return _classDefinition;
   }

   /**
    * Returns the source entity type for the data model.
    *
    * @return The source entity type for the data model.
    */
   String getSourceEntityType() {

      return _sourceEntityType;
   }

   /**
    * Returns a FieldContainer instance that holds all fields mapped directly
    * (i.e., unrelated) to the source entity type. The result will not be null.
    *
    * @return
    *           A non-null FieldContainer of fields that are mapped to the source
    *           entity type.
    */
   FieldContainer getSourceEntityFields() {

      return _sourceEntityFields;
   }

   /**
    * Returns the set of distinct relationship labels used to define
    * relationships on the data model. The result will not be null.
    *
    * @return A Set of distinct relationship label strings used to define
    *         relationships on the data model.
    */
   Set<String> getRelations() {

      return _relations;
   }

   /**
    * Returns whether relationships have been defined on the data model.
    *
    * @return
    *           true if relationships have been defined on the data model; false
    *           otherwise.
    */
   boolean hasRelations() {

      // True as soon as any public field carries Relationship. This decides whether relational or
      // identity queries are generated.
      return !_relations.isEmpty();
   }

   /**
    * For a specified relationship, returns the corresponding FieldContainer:
    * one that holds the related fields and the optional entity reference field
    * for that relationship.
    *
    * @param relation
    *           The relationship label. Should be a member of the relations Set
    *           of this object.
    *
    * @return
    * The FieldContainer mapped to the relationship label, or null if there is
    * none.
    *
    */
   FieldContainer getFieldsByRelationship(String relation) {

      // Non-null for every label in getRelations, since the map holds one container per label.
      return _fieldsByRelationship.get(relation);
   }

   /**
    * Returns a collection of field definitions annotated with the Property
    * annotation.
    *
    * @param fields
    *           Array of all fields from a data model class definition; must
    *           be non-null; must not contain null references.
    *
    * @return
    *           A non-null Set of the fields carrying the Property annotation.
    */
   private static Set<Field> getPropertyFields(Field[]fields) {

      assert(fields != null);

      for (Field field : fields) {

         assert(field != null);
      }

      Set<Field> propertyFields = new HashSet<Field>(fields.length);

      // add only fields annotated with @Property
      for (Field field : fields) {
            // A field carrying both Property and Relationship is kept here. It is split off later
            // by getSourcePropertyFields and getRelatedPropertyFields.
            if (field.isAnnotationPresent(Property.class)) {
               propertyFields.add(field);
            }
      }
      return propertyFields;
   }

   /**
    * Returns a collection of distinct values of relationship labels used on a
    * data model. If there are multiple fields annotated with the same value
    * for the Relationship annotation, those multiple field references will map
    * to a single label entry in the returned set of labels.
    *
    * @param fields
    *           Array of all fields from a data model class definition; must
    *           be non-null; must not contain null references.
    *
    * @return
    *           A non-null Set of relationship labels irrespective of whether
    *           those relationships are defined on entity reference fields or
    *           on properties.
    */
   private static Set<String> getRelations(Field[]fields) {

      assert(fields != null);

      for (Field field : fields) {

         assert(field != null);
      }

      Set<String> relations = new HashSet<String>(fields.length);

      // Gather distinct relationships defined on fields
      for(Field field : fields) {
         // Equal names collapse in the set, so three fields labelled "x" produce one entry.
         if(field.isAnnotationPresent(Relationship.class)) {
            String relation = field.getAnnotation(Relationship.class).name();
            relations.add(relation);
         }
      }
      return relations;
   }


   /**
    * Returns the entity reference fields of a data model class definition:
    * those annotated with the Relationship annotation but not with the
    * Property annotation.
    *
    * @param fields
    *           Array of all fields from a data model class definition; must
    *           be non-null; must not contain null references.
    *
    * @return
    *           A non-null Set of entity reference fields.
    */
   private static Set<Field> getRelatedEntityFields(Field[]fields) {

      assert(fields != null);

      for (Field field : fields) {

         assert(field != null);
      }

      Set<Field> entityReferenceFields = new HashSet<Field>(fields.length);

      // add fields annotated with @Relationship but not
      // annotated with @Property
      for (Field field : fields) {
         if(field.isAnnotationPresent(Relationship.class) &&
           !field.isAnnotationPresent(Property.class)) {
            entityReferenceFields.add(field);
         }
      }
      return entityReferenceFields;
   }

   /**
    * Returns the property fields that are mapped directly to the source
    * entity type, i.e. those not annotated with a relationship.
    *
    * @param propertyFields
    *           Set of property fields annotated with the
    *           {@link com.vmware.vise.data.query.Property} annotation. Must be
    *           non-null and must not contain null references.
    *
    * @return
    *           A non-null Set of the property fields without a Relationship
    *           annotation.
    */
   private static Set<Field> getSourcePropertyFields(Set<Field> propertyFields) {

      assert(propertyFields != null);
      assert(!propertyFields.contains(null));

      for(Field field : propertyFields) {

         assert(field.isAnnotationPresent(Property.class));
      }

      final int capacity = propertyFields.size();

      Set<Field> sourcePropertyFields = new HashSet<Field>(capacity);

      for(Field field : propertyFields) {
         // This is the complement of getRelatedPropertyFields; together the two results cover the
         // input set exactly once.
         if(!field.isAnnotationPresent(Relationship.class)) {
            sourcePropertyFields.add(field);
         }
      }
      return sourcePropertyFields;
   }

   /**
    * Returns a set of all property fields for a DataModel class that are
    * annotated with relationships.
    *
    * @param propertyFields
    *           Set of property fields annotated with the
    *           {@link com.vmware.vise.data.query.Property} annotation. Must be
    *           non-null and must not contain null references.
    *
    * @return
    *           A non-null Set of the property fields with a Relationship
    *           annotation.
    */
   private static Set<Field>
      getRelatedPropertyFields(Set<Field> propertyFields) {

      assert(propertyFields != null);
      assert(!propertyFields.contains(null));

      for(Field field : propertyFields) {

         assert(field.isAnnotationPresent(Property.class));
      }

      final int capacity = propertyFields.size();

      Set<Field> relatedPropertyFields = new HashSet<Field>(capacity);

      for(Field field : propertyFields) {
         if(field.isAnnotationPresent(Relationship.class)) {
            relatedPropertyFields.add(field);
         }
      }
      return relatedPropertyFields;
   }

   /**
    * Returns a Map of all fields grouped by their relationship label, in
    * preparation for generating the FieldContainer objects for each
    * relationship.
    * 
    * @param relations
    *           Set of all relationship labels on a DataModel class; must be
    *           non-null; must not contain null references
    *
    * @param fields
    *           Set of Relationship-annotated fields on a DataModel class; must
    *           be non-null; must not contain null references
    *
    * @return
    *           Map keyed by each label of the relations Set. Each value is the
    *           set of fields annotated with that label.
    */
   private static Map<String, Set<Field>>
      getFieldsByRelationship(Set<String> relations, Set<Field> fields) {
      
      assert(relations != null);
      assert(!relations.contains(null));
      assert(fields != null);
      assert(!fields.contains(null));

      Map<String, Set<Field>> fieldsByRelationship = new HashMap<String, Set<Field>>(relations.size());

      for(String s : relations) {
         // Every label gets a set up front, possibly empty, so callers can look up any label
         // without a null check. fields.size() is an upper bound on the fields per label.
         fieldsByRelationship.put(s, new HashSet<Field>(fields.size()));
      }

      for(Field f : fields) {
         Relationship relationship = f.getAnnotation(Relationship.class);         
         assert(relationship != null);                  

         String label = relationship.name();

         // Every label is expected to be a member of the relations Set,
         // so a set has already been put for it above.
         Set<Field> associatedFields = fieldsByRelationship.get(label);
         associatedFields.add(f);
      }
      return fieldsByRelationship;
   }

   /**
    * Returns a FieldContainer instance of Property- and Relationship-annotated
    * (for an entity reference) fields defined on a DataModel class. 
    * 
    * @param propertyFields -- The fields backing properties
    * defined on a DataModel class. Must not be null; must not contain
    * null references.
    * 
    * @param entityReferenceFields -- The fields backing entity
    * references defined on a DataModel class. Must contain no more than a 
    * single field. Must not be null; must not contain null references.  
    * 
    * @return FieldContainer instance that provides methods relevant to the
    * generation of a QuerySpec instance. 
    * 
    * @throws IllegalStateException if more than one entity reference field
    * is given.
    */
   private static FieldContainer getFieldContainers(Set<Field> propertyFields, Set<Field> entityReferenceFields) {
      
      assert(propertyFields != null);
      assert(!propertyFields.contains(null));
      assert(entityReferenceFields != null);
      assert(!entityReferenceFields.contains(null));
      
      // An empty set means the relation has only related properties. The resulting container
      // returns null from getEntityReferenceField.
      if(entityReferenceFields.size() == 0) {
         return FieldContainer.getInstance(propertyFields); 
      }
   
      if(entityReferenceFields.size() == 1) {
         
         Field entityReferenceField = entityReferenceFields.iterator().next();         
         return FieldContainer.getInstance(propertyFields, entityReferenceField);
      }
      
      throw new IllegalStateException("only one entity field can be defined" +
            "per relationship");
   }

   /**
    * Returns a Map of FieldContainer instances, one per relationship label.
    * Each container holds the related property fields and the optional entity
    * reference field of that relationship.
    *
    * @param relations
    *           Set containing distinct relationship labels defined on a
    *           DataModel class; must be non-null; must not contain null
    *           references.
    *
    * @param relatedPropertyFields
    *           Set of Property-annotated fields that also carry a
    *           Relationship annotation; must be non-null; must not contain
    *           null references.
    *
    * @param relatedEntityFields
    *           Set of entity reference fields carrying a Relationship
    *           annotation; must be non-null; must not contain null references.
    *
    * @return Map containing mappings between a relationship label and a
    *         FieldContainer.
    *
    */
   private static Map<String, FieldContainer>
   getRelatedEntityFieldContainers(Set<String> relations,
                                   Set<Field> relatedPropertyFields,
                                   Set<Field> relatedEntityFields) {

      assert(relations != null);
      assert(relatedPropertyFields != null);
      assert(relatedEntityFields != null);
      assert(!relations.contains(null));
      assert(!relatedPropertyFields.contains(null));
      assert(!relatedEntityFields.contains(null));

      /*
       * relatedPropertyFields are Property fields with a Relationship,
       * relatedEntityFields are Relationship fields without a Property.
       * Both are grouped by relationship label.
       */
      Map<String, Set<Field>> relatedPropertyFieldsByRelationship = 
         getFieldsByRelationship(relations, relatedPropertyFields);
      
      Map<String, Set<Field>> relatedObjectReferenceFieldsByRelationship =
         getFieldsByRelationship(relations, relatedEntityFields);

      // Map of non-Identity FieldContainers. Each is keyed by an entry 
      // in the relations Set.
      Map<String, FieldContainer> fieldContainersByRelationship = new HashMap<String, FieldContainer>(relations.size()); 
      
      // One container per label, so a label used only on an entity reference field gets a
      // container with no properties.
      for(String relation : relations) {
         Set<Field> propertyFields = relatedPropertyFieldsByRelationship.get(relation);
         Set<Field> entityReferenceFields = relatedObjectReferenceFieldsByRelationship.get(relation);
         
         FieldContainer fieldContainer = getFieldContainers(propertyFields, entityReferenceFields);
         
         fieldContainersByRelationship.put(relation, fieldContainer);  
      }
      return fieldContainersByRelationship;
   }

   /**
    * Returns a FieldContainer instance that is used to hold source entity fields
    * when generating a QuerySpec instance.
    * 
    * @param propertyFields Set of Property-annotated fields on the DataModel class.
    * Must not be null; must not contain null references.  
    * 
    * @return FieldContainer holding the
    * Property-annotated fields of a DataModel class that have no relationship.
    */
   private static <T extends DataModel> FieldContainer
   getSourceEntityFieldContainer(Set<Field> propertyFields) {
      
      // Holds only Property fields without Relationship. It is empty when every property is
      // relational.
      Set<Field> sourcePropertyFields = getSourcePropertyFields(propertyFields);        
      
      return FieldContainer.getInstance(sourcePropertyFields);           
   }
}
