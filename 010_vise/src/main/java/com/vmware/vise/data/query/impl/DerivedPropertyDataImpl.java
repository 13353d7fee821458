package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.DerivedPropertyDataInternal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Any object can have properties information but in some certain cases this information can be also logically
 * derived from the other common properties. All the other properties from which a derived property information
 * can be calculated are called source their values are called <em>source properties values</em>.
 * They can be any common object properties just like the one is set on certain objects.
 *
 */
final class DerivedPropertyDataImpl implements DerivedPropertyDataInternal {

   /**
    * Maps a type name to the names of its source properties; never null or empty.
    */
   private final Map<String, List<String>> _sourcePropertyNamesByType;

   /**
    * Maps an object to its source property values by name. addSourcePropertyValuesByObject writes
    * into this map, so the map given to the constructor must be modifiable. That map is stored as
    * passed, not copied.
    */
   private final Map<Object, Map<String, Object>> _sourcePropertyValuesByObject;

   /**
    * Construct the object with the source type and property names it requires.
    *
    * @param sourcePropertyNamesByType The source properties names by type. Can not be null or empty.
    * @param sourcePropertyValuesByObject The source properties values by object. Can not be null.
    * @throws IllegalArgumentException Thrown when an invalid parameter is passed
    */
   DerivedPropertyDataImpl(final Map<String, List<String>> sourcePropertyNamesByType,
                           final Map<Object, Map<String, Object>> sourcePropertyValuesByObject) {
      if (sourcePropertyNamesByType == null || sourcePropertyNamesByType.isEmpty()) {
         throw new IllegalArgumentException("Source property names cannot be null or empty!");
      }

      if (sourcePropertyValuesByObject == null) {
         throw new IllegalArgumentException("Source property values cannot be null!");
      }
      _sourcePropertyNamesByType = sourcePropertyNamesByType;
      _sourcePropertyValuesByObject = sourcePropertyValuesByObject;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Map<String, List<String>> getSourcePropertyNamesByType() {
      // Returns the stored map itself, so changes made by the caller affect this object.
      return _sourcePropertyNamesByType;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Map<Object, Map<String, Object>> getSourcePropertyValuesByObject() {
      return _sourcePropertyValuesByObject;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void addSourcePropertyValuesByObject(
         final Map<Object, Map<String, Object>> additionalObjectPropertiesPerObject) {
      // A null or empty map adds nothing.
      if (additionalObjectPropertiesPerObject == null || additionalObjectPropertiesPerObject.isEmpty()) {
         return;
      }

      for (Object objId : additionalObjectPropertiesPerObject.keySet()) {
         Map<String, Object> propertiesSoFar = _sourcePropertyValuesByObject.get(objId);
         Map<String, Object> additionalPropertiesForThisObject =
               additionalObjectPropertiesPerObject.get(objId);

         // An object seen for the first time gets its own new property map.
         if (propertiesSoFar == null) {
            propertiesSoFar = new HashMap<String, Object>();
            _sourcePropertyValuesByObject.put(objId, propertiesSoFar);
         }
         // Values for a property name already present are overwritten. For example, {name: a}
         // merged with {name: b, size: 1} gives {name: b, size: 1}.
         propertiesSoFar.putAll(additionalPropertiesForThisObject);
      }
   }
}
