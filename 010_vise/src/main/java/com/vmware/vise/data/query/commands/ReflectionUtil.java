package com.vmware.vise.data.query.commands;

import com.vmware.vise.data.query.PropertyValue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for Java reflection.
 */
final class ReflectionUtil {
   private static Log _logger = LogFactory.getLog(ReflectionUtil.class);

   /**
    * The private constructor keeps this static helper class from being instantiated.
    */
   private ReflectionUtil(){
   }

   /**
    * Reflectively instantiate an instance from the provided class definition.
    *
    * @param classDef Class definition to instantiate must not be null.
    * @return A newly created instance of the provided class definition.
    */
   static <T extends DataModel> T instantiateDataObject(
      Class<T> classDef) {
      if(classDef == null){
         throw new IllegalArgumentException(
            "classDef cannot be passed as null");
      }

      try {
         // Class.newInstance needs an accessible no-argument constructor. Both checked reflection
         // failures are rethrown as unchecked IllegalStateException carrying only the exception
         // text, so callers need no throws clause.
         return classDef.newInstance();
      } catch (IllegalAccessException ex) {
         throw new IllegalStateException(
            "Unable to create reflective instance of: " +
               classDef.getSimpleName() + "\n " + ex.toString());
      } catch (InstantiationException ex) {
         throw new IllegalStateException(
            "Unable to create reflective instance of: " +
               classDef.getSimpleName() + "\n " + ex.toString());
      }
   }

   /**
    * Reflectively set a field value
    *
    * @param field Field to set.  Must not be null
    * @param dataModelInstance Instance wrapper to set value in.  Must not be null.
    * @param value Field value to set.  May be null.
    */
   static <T extends DataModel> void setField(
      T dataModelInstance, Field field, Object value) {
      if(dataModelInstance == null){
        throw new IllegalArgumentException("dataModelInstance cannot be null");
      }

      if (field == null) {
         throw new IllegalArgumentException("field cannot be passed as null");
      }

      // A null value is still written, and only a warning is logged. For a primitive field,
      // Field.set rejects null with IllegalArgumentException, which is not caught here.
      if(value == null){
         // log warn
         _logger.warn("Setting null value on field:" + field.getName());
      }

      try {
         // Field.set does not make a field accessible. IllegalAccessException is rethrown as
         // IllegalStateException naming the instance's class.
         field.set(dataModelInstance, value);
      } catch (IllegalAccessException ex) {
         Class classDef = dataModelInstance.getClass();
         String msg = "Can't reflectively set field on instanceof: " +
            classDef.getSimpleName() + "\n " + ex.toString();
         throw new IllegalStateException(msg);
      }
   }

   /**
    * Reflectively sets properties fields on the datamodel object
    *
    * @param relationFields FieldContainer for retrieving the
    * relationship relationFields from.  Must not be null
    * @param dataModelInstance Instance wrapper to set property values.
    * Must not be null.
    * @param relatedPropertyValues PropertyValueContainer of the property relations results to the root.
    * May be null.
    */
   static <T extends DataModel> void setRelatedItemPropertyFields(
      T dataModelInstance, FieldContainer relationFields,
      PropertyValueContainer relatedPropertyValues) {

      if(dataModelInstance == null){
          throw new IllegalArgumentException("dataModelInstance cannot be null");
      }

      if(relationFields == null){
         throw new IllegalArgumentException(
            "relatedfields cannot be passed as null");
      }

      // A null container leaves every related field untouched. By contrast, setRelatedItemField
      // writes null when given a null collection.
      if(relatedPropertyValues == null){
         _logger.warn("Null values container for related items");
         return;
      }

      // Only property names with a matching relation field are applied, and the others are skipped
      // silently. Values follow the iteration order of the per-uid map.
      for(String name: relatedPropertyValues.getPropertyNames()){
         if(relationFields.hasField(name)){
            Field field = relationFields.getField(name);
            Collection<PropertyValue> values = relatedPropertyValues
               .getPropertyValuesByUid(name)
               .values();
            setRelatedItemField(dataModelInstance, field, values);
         }
      }
   }

   /**
    * Sets the references, including the name of the entity kind and the unique
    * ID, onto the specified field of the provided data model.
    * @param dataModelInstance
    * @param field
    * @param entityReferences ManagedObjectReferences
    */
   static <T extends DataModel> void setRelatedItemEntityFields(
      T dataModelInstance, Field field, Collection<Object> entityReferences) {

      if (dataModelInstance == null) {
         throw new IllegalArgumentException(
            "dataModelInstance cannot be null");
      }

      if (field == null) {
         throw new IllegalArgumentException(
            "field cannot be passed as null");
      }

      // A null reference collection clears the field by writing null.
      if(entityReferences == null){
         // log warn
         _logger.warn("Null collection of object refs for field: "
            + field.getName());
         setField(dataModelInstance, field, entityReferences);
         return;
      }

      // An array field takes every reference, so an empty collection yields an empty array. A
      // scalar field takes at most one: more than one throws, and none leaves the field as it was.
      if(field.getType().isArray()){
         setMultiField(dataModelInstance, field, entityReferences);
      }else{
         if(entityReferences.size() > 1){
            throw new IllegalStateException(
               "Cannot coerce multi-property return value into single instance");
         }

         if(entityReferences.isEmpty()){
            // log warn
            _logger.warn("No related provider found: " + field.getName());
            return;
         }else{
            setField(dataModelInstance, field, entityReferences.iterator().next());
         }
      }
   }

   /**
    * Copies a collection of property value objects into a new list
    * collection.
    * @param values PropertyValues nto null.
    * @return New list of value objects from the provided PropertyValue objects
    */
   private static List<Object> getRawValueObjects(
      Collection<PropertyValue> values) {
      assert values != null;

      List<Object> valueObjects = new ArrayList<Object>(values.size());

      for(PropertyValue pv : values){
         // Values are copied in iteration order. For example, three PropertyValues give a
         // three-element list.
         valueObjects.add(pv.value);
      }

      return valueObjects;
   }

   /**
    * Sets a multi value related field on the provided data model
    *
    * @param dataModelInstance Instance wrapper to set value in.  Must not be null.
    * @param field Field to set.  Must not be null
    * @param values Collection of objects to set.  Must not be null.
    * to generate the value Objects.
    */
   private static <T extends DataModel> void setMultiField(T dataModelInstance,
      Field field, Collection<?> values) {
      assert dataModelInstance != null;
      assert field != null;
      assert values != null;

      // setRelatedItemField routes more than one value here even for a scalar field, and this
      // check turns that case into IllegalStateException.
      if(!field.getType().isArray()){
         throw new IllegalStateException(
            "Cannot coerce multi-property return value into single instance");
      }

      // The array is sized to the collection. For example, three values and a String[] field give
      // a new String[3]. Array.set throws IllegalArgumentException if an element does not fit the
      // component type.
      Object array = Array.newInstance(field.getType().getComponentType(),
         values.size());
      int idx = 0;
      Iterator<?> iter = values.iterator();
      while(iter.hasNext()){
         Array.set(array, idx++, iter.next());
      }

      setField(dataModelInstance, field, array);
   }

   /**
    * Sets the properties values, including the name of the entity kind and the unique
    * ID, onto the specified field of the provided data model.
    *
    * @param dataModelInstance
    * @param field
    * @param values
    */
   private static <T extends DataModel> void setRelatedItemField(
      T dataModelInstance,
      Field field,
      Collection<PropertyValue> values) {
      assert dataModelInstance != null;
      assert field != null;
      if(values == null){
         // log warn
         _logger.warn("Null collection of PropertyValues for field: " +
            field.getName());
         setField(dataModelInstance, field, null);
      }else{
         // More than one value always goes through setMultiField. A single value becomes a
         // one-element array for an array field, or is written directly to a scalar field.
         if(values.size() > 1){
            setMultiField(dataModelInstance, field, getRawValueObjects(values));
         }else{
            if(field.getType().isArray()){
               setMultiField(dataModelInstance, field, getRawValueObjects(values));
            }else{
               setField(dataModelInstance, field, values.iterator().next().value);
            }
         }
      }
   }
}
