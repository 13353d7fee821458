package com.vmware.vise.data.query.commands;

import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class used to cache source entity- and relationship entity-mapped
 * property values in preparation for generating DataModel objects from them.
 * <p>
 * 
 * PropertyValue objects passed in to this class are not defensively copied, so
 * calls to getter methods may return the same PropertyValue reference that was
 * passed in. Clients of this class should not modify the returned references.
 * This class is not thread-safe.
 * 
 */
final class PropertyValueContainer {

   /** Log */
   private static Log _logger = LogFactory
         .getLog(PropertyValueContainer.class);

   /**
    * Map of property values keyed by the property name of the PropertyValue
    * objects it contains.
    */
   Map<String, Set<PropertyValue> >_propertyValuesByName = 
                                 new HashMap<String, Set<PropertyValue> >();

   /**
    * Default constructor.
    */
   PropertyValueContainer() {
   }

   /**
    * Gets the PropertyValue instances associated with the
    * property that is identified by the supplied name.
    * 
    * @param propertyName
    *           - the name of the property whose values are to be returned
    * 
    * @return - a Map of PropertyValue instances associated with the property
    *         named by the parameter, keyed by the uid of the resource object
    *         of each PropertyValue instance (per the getReferenceUid method).
    *         The returned map will not be null; it is empty if there are no
    *         values for the property.
    */
   Map<String, PropertyValue>getPropertyValuesByUid(String propertyName) {

      Set<PropertyValue> propertyValues = _propertyValuesByName.get(propertyName);

      if(propertyValues == null) {
    	  // The empty map is immutable; callers must not add to it.
    	  return Collections.emptyMap();
      } else {    	  
         // Values whose resource objects share a UID overwrite one another. Only one value per UID
         // survives, and which one depends on set iteration order.
         Map<String, PropertyValue> ppvBySourceEntityRefUid = new HashMap<String, PropertyValue>(propertyValues.size());
         for(PropertyValue ppv : propertyValues) {
            String keyValue = QueryUtil.getReferenceUid(ppv.resourceObject);
            ppvBySourceEntityRefUid.put(keyValue, ppv);
         }
         return ppvBySourceEntityRefUid;
      }
   }

   /**
    * Adds a single PropertyValue instance to the set of values stored under
    * its property name. Several PropertyValue instances with different
    * resource objects may be stored under the same property name.
    * 
    * @param pv
    *           -- an instance of PropertyValue; a null value is logged and
    *           ignored.
    */
   void addPropertyValue(PropertyValue pv) {

      if (pv == null) {
         _logger.warn("PropertyValueContainer received null PropertyValue ref");

         return;
      }
      
      // A null property name is stored under the null key, which HashMap permits.
      String propertyName = pv.propertyName;
      Set<PropertyValue> valuesForPropertyName = _propertyValuesByName
            .get(propertyName);

      if (valuesForPropertyName == null) {
         // Sets are created lazily, so every stored name has a non-empty set and isEmpty tells
         // whether any value was added.
         valuesForPropertyName = new HashSet<PropertyValue>();
         _propertyValuesByName.put(propertyName, valuesForPropertyName);
      }

      valuesForPropertyName.add(pv);
   }

   /**
    * Gets the names of all properties that have values stored within this
    * instance.
    * 
    * @return -- an unmodifiable, non-null view of the stored property names.
    */
   Set<String>getPropertyNames() {

      // The view is live: names added later appear in it.
      return Collections.unmodifiableSet(_propertyValuesByName.keySet());
   }

   /**
    * Determines whether there exist any stored property values in this
    * instance.
    * 
    * @return
    *           true if the PropertyValueContainer instance has no PropertyValue
    *           references stored on it; false otherwise.
    */
   boolean isEmpty() {

      return _propertyValuesByName.isEmpty();
   }
}
