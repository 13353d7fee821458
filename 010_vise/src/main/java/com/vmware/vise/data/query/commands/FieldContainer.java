package com.vmware.vise.data.query.commands;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An instance of this class is created for a Property-annotated field Set
 * used in constructing a specific QuerySpec. The private field
 * <code>_queryFieldsByProperty</code> is a map keyed
 * by property names. The values are java.lang.reflect.Field instances.
 */
final class FieldContainer {

   /** Map of query fields keyed by the values of their property names. */
   private final Map<String, Field> _queryFieldsByProperty;

   /** Empty String array used when converting the property names to an array. */
   private static final String[] EMPTY_STRINGS = new String[0];

   /** The field on a DataModel instance that will hold entity references. */
   private final Field _entityReferenceField;

   /**
    * Constructor. This class stores Property-annotated fields for a
    * DataModel, optionally storing a field holding entity references.
    *
    * @param queryFields
    *           Set of fields for a known DataModel that is going to be used to
    *           generate a query; must be non-null and must not contain null
    *           references.
    *
    * @param entityReferenceField
    *           The entity reference field. Can be null.
    */
   private FieldContainer(Set<Field> queryFields, Field entityReferenceField) {
      assert(queryFields != null);
      assert(!queryFields.contains(null));

      _queryFieldsByProperty = new HashMap<String, Field>(queryFields.size());

      for (Field field : queryFields) {

            Property annotation = field.getAnnotation(Property.class);

            assert (annotation != null);

            // If two fields share a property name, only one is kept, and which one depends on the
            // set's iteration order.
            String propertyName = annotation.name();

            // Property names must match for selection
            // in a QuerySpec
            _queryFieldsByProperty.put(propertyName, field);
      }
      // A null value here marks a container without an entity reference field;
      // hasEntityReferenceField depends on it.
      _entityReferenceField = entityReferenceField;
   }
   
   /**
    * Creates an instance of FieldContainer.
    * @param propertyFields -- Field Set for a specific QuerySpec
    * instance. Must not be null; must not contain null references.
    * 
    * @return FieldContainer instance to hold Property fields 
    */
   static FieldContainer getInstance(Set<Field>propertyFields) {
      
      // These checks always run, unlike the constructor's asserts, which run only when assertions
      // are enabled.
      if(propertyFields == null) {
         throw new IllegalArgumentException("fields cannot be null");
      }
      
      if(propertyFields.contains(null)) {
         throw new IllegalArgumentException("fields cannot contain null");
      }
      
      return new FieldContainer(propertyFields, null);
   }
   
   /** 
    * Creates an instance of FieldContainer holding
    * Property-annotated fields and an entity reference field.
    * @param propertyFields -- Set of Property-annotated fields for a DataModel 
    * generated QuerySpec instance. Must not be null. Must not contain null 
    * references.
    * 
    * @param entityReferenceField -- Entity reference field
    * for a DataModel generated QuerySpec instance. Must be non-null.
    * 
    * @return FieldContainer holding Property fields and the field holding entity
    * references. 
    * 
    */
   static FieldContainer getInstance(Set<Field> propertyFields, Field entityReferenceField) {
      
      if(propertyFields == null) {
         throw new IllegalArgumentException("fields cannot be null");
      }
      
      if(propertyFields.contains(null)) {
         throw new IllegalArgumentException("fields cannot contain null");
      }
      
      // This overload requires the entity field. The one-argument overload is the only way to
      // build a container without one.
      if(entityReferenceField == null) {
         throw new IllegalArgumentException("entityReferenceField cannot be null");
      }
      
      return new FieldContainer(propertyFields, entityReferenceField);
   }  

   /**
    * Indicates whether this instance of FieldContainer
    * stores an entity reference field.
    *
    * @return
    *           true if this instance stores an entity reference field;
    *           false otherwise.
    */
   boolean hasEntityReferenceField() {

      return _entityReferenceField != null;
   }

   /**
    * Returns the field on the DataModel class that holds entity references.
    *
    * @return
    *           The entity reference field, or null if there is none.
    */
   Field getEntityReferenceField() {

      return _entityReferenceField;
   }

   /**
    * Returns the Field object being stored for a given
    * property in this instance of FieldContainer.
    *
    * @param propertyName
    *           The name of a Property from a DataModel class declaration.
    *
    * @return
    *           The field having the specified property name, or null if no
    *           such property is stored in this container.
    */
   Field getField(String propertyName) {

      return _queryFieldsByProperty.get(propertyName);
   }

   /**
    * Returns whether the instance of FieldContainer has the
    * specified propertyName recorded.
    *
    * @param propertyName
    *           String containing a property name.
    *
    * @return
    *           true if the property has been recorded on this instance of
    *           FieldContainer; false otherwise.
    */
   boolean hasField(String propertyName) {

      return _queryFieldsByProperty.containsKey(propertyName);
   }

   /**
    * Convenience method provided for use when formulating a query by sending
    * the names of property fields to the data service.
    *
    * @return
    *           All of the property names as specified in every @Property
    *           annotated field. The result will not be null.
    */
   String[] getPropertiesAsArray() {

      // With no properties, toArray fills and returns the shared zero-length EMPTY_STRINGS itself.
      // Otherwise it allocates a new array of the key set's size, in undefined HashMap order.
      return _queryFieldsByProperty.keySet().toArray(EMPTY_STRINGS);
   }

   /**
    * Convenience method provided for use by clients to obtain the property
    * names that are mapped to this container.
    *
    * @return
    *           A new Set of all of the property names as specified in each
    *           @Property annotated field contained in an instance of this
    *           class. The result will not be null.
    */
   Set<String> getPropertiesAsSet() {

      Set<String> keys = _queryFieldsByProperty.keySet();

      // Returns a copy, so changes made by callers do not reach the container's map.
      return new HashSet<String>(keys);
   }
}
