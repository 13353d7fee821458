package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains data which helps pinning down the remaining properties to be obtained from
 * property providers or dynamic adapters. It is a container for the following information:<p>
 *
 * <li>Objects per type. For each enumerated type<br>
 * all the object references for this type are held
 * <li>ParameterSpecs for each property name.
 * <li>Remaining property names per type
 *
 */
final class ResultDirectory {
   /**
    * A directory is built for one query and one result set, and is read only after construction.
    */
   private static final Log _logger = LogFactory.getLog(ResultDirectory.class);

   /**
    * Maps a type to the property names still to fetch, where "*" means all properties.
    */
   private final Map<String, Set<String>> _remainingPropertiesByType =
         new HashMap<String, Set<String>>();

   /**
    * Maps a property name to its ParameterSpecs, collected from every property spec whatever its
    * type.
    */
   private final Map<String, Set<ParameterSpec>> _parameters =
         new HashMap<String, Set<ParameterSpec>>();

   /**
    * Maps a type to its object references. References whose type cannot be resolved are never
    * stored.
    */
   private final Map<String, Set<Object>> _objectsPerType =
         new HashMap<String, Set<Object>>();

   private final MetadataServiceRegistryInternal _metadataServiceRegistry;

   /**
    * Process the result set and organizes it into a directory structure
    * which is then used to ask remaining properties from the property providers
    *
    * @param metadataServiceRegistry
    * @param spec
    *           Querying specification
    * @param resultSet
    *           Result set to process
    */
   ResultDirectory(MetadataServiceRegistryInternal metadataServiceRegistry,
         QuerySpec spec, ResultSetInfo resultSet) {

      // These are assertions only. With assertions disabled, a null spec fails later with a
      // NullPointerException.
      assert spec != null && spec.resourceSpec != null;
      assert resultSet != null;

      _metadataServiceRegistry = metadataServiceRegistry;

      Map<String, List<ResultItem>> resultItemsByType = groupResultItemsPerType(resultSet);

      // The order matters: computeRemainingProperties reads _objectsPerType, which
      // computeObjectsSet fills.
      computeObjectsSet(spec, resultItemsByType);
      computeRemainingProperties(spec, resultItemsByType);
   }

   /**
    * Tells whether this result directory has remaining properties for any referenced object
    * types.
    *
    * @return true if there is at least one object with remaining properties.
    */
   boolean hasRemainingProperties() {
      // A type can map to an empty set, so a non-empty map alone does not prove that properties
      // remain.
      if (_remainingPropertiesByType.isEmpty()) {
         return false;
      }

      for (Set<String> remainingProps : _remainingPropertiesByType.values()) {
         if (remainingProps != null && !remainingProps.isEmpty()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the set of remaining property names to pick up for instances of the given type.
    *
    * @param type
    *           object type
    * @return a set of property names that constitute the remaining properties for this type.
    *         An empty set is return if there are no remaining properties for that object type.
    */
   Set<String> getRemainingPropertiesFor(String type) {
      assert !StringUtil.isNullOrEmpty(type);

      final Set<String> remaining = _remainingPropertiesByType.get(type);

      // An unknown type gets a new empty set. A known type gets the live internal set, so changes
      // the caller makes alter this directory.
      if (remaining == null) {
         return new HashSet<String>(0);
      }

      return remaining;
   }

   /**
    * Given a set of property names returns the set of related {@link ParameterSpec}-s.
    *
    * @param propertyNames
    *           set of property names for which parameters are needed
    * @return set of {@link ParameterSpec}-s for the given property names
    */
   Set<ParameterSpec> getParametersFor(Set<String> propertyNames) {
      // Properties without parameters contribute nothing. The returned set is new on every call.
      final Set<ParameterSpec> specs = new HashSet<ParameterSpec>();

      for (String prop : propertyNames) {
         final Set<ParameterSpec> curPropParams = _parameters.get(prop);
         if (curPropParams != null) {
            specs.addAll(curPropParams);
         }
      }

      return specs;
   }

   /**
    * Returns the set of enumerated objects, grouped per type.
    *
    * @return the set of object references, grouped per type.
    */
   Map<String, Set<Object>> getEnumeratedObjects() {
      // Returns the live internal map, not a copy.
      return _objectsPerType;
   }

   private void computeObjectsSet(QuerySpec spec,
         Map<String, List<ResultItem>> results) {

      boolean emptyResult = true;

      for (String type : results.keySet()) {

         final List<ResultItem> resultItemsForType = results.get(type);

         for (ResultItem item : resultItemsForType) {
            addObjectRef(_objectsPerType, item.resourceObject);
            emptyResult = false;
         }
      }

      boolean takeSpecifiedOnly = false;

      if (spec.resultSpec != null) {
         final Integer maxObjects = spec.resultSpec.maxResultCount;
         // Only a non-null, non-negative maxResultCount restricts the directory to the returned
         // items. A null or negative value also adds the spec's enumerated objects.
         takeSpecifiedOnly = maxObjects != null && maxObjects >= 0;
      }

      // If no specified objects in the result spec,
      // just take all from the result SORT & PAGE OPTIONS ARE NOT IGNORED HERE!
      if (!takeSpecifiedOnly || emptyResult) {
         final Object[] specifiedObjects = Utils.getEnumeratedObjects(spec);
         for (Object o : specifiedObjects) {
            addObjectRef(_objectsPerType, o);
         }
      }
   }

   private static void addObjectRef(final Map<String, Set<Object>> refs, final Object ref) {
      String type = QueryUtil.getReferenceType(ref);
      if (type == null) {
         // An unresolved reference is logged and dropped instead of being stored under a null
         // type.
         _logger.warn(String.format("Type cannot be resolved for %1$s", ref.toString()));
         return; // DO NOT keep references of unidentifiable type and skip it
      }

      Set<Object> set = refs.get(type);
      if (set == null) {
         set = new HashSet<Object>();
         refs.put(type, set);
      }

      // Duplicate references collapse according to their equals and hashCode.
      set.add(ref);
   }

   /**
    * Calculates remaining properties per referenced managed type or primitive type
    * for each enumerated object.
    * The following situations can be handled:
    * <li>A remaining needs to be computed for all or a given type {@link PropertySpec#type}.
    * {@link PropertySpec#type} indicates the type for which it is applicable.
    * <li>Property specs with a {@link PropertySpec#relation} are skipped.
    *
    * <b>Returns:</b>
    *
    * <li>A set of remaining properties per referenced type<br>
    * <i>(remainingPropsGrouped)</i>
    * <li>A set of all parameters for the remaining properties<br>
    * <i>(parameters)</i>
    *
    * @param spec
    * @param resultItemsByType
    *
    */
   private void computeRemainingProperties(final QuerySpec spec,
         final Map<String, List<ResultItem>> resultItemsByType) {

      final List<ResultItemsByTypeInfo> typeResultInfos = getTypeResultInfos(resultItemsByType);

      for (PropertySpec prop : spec.resourceSpec.propertySpecs) {

         // properties of related objects are not handled here
         if (!StringUtil.isNullOrEmpty(prop.relation)) {
            continue;
         }

         // An empty or "*" type applies the spec to every type that has enumerated objects, not
         // only to types present in the result.
         if (StringUtil.isNullOrEmpty(prop.type) || prop.type.equals("*")) {
            // collection result type
            addRemainingPropertiesForAllTypes(typeResultInfos,
                  _objectsPerType.keySet(), prop);
         } else {
            // A named type matches result groups of that exact type or of any subtype listing it
            // as a supertype.
            addRemainingProperties(typeResultInfos, prop.type, prop);
         }

         // parameters
         addParameters(prop);
      }
   }

   private List<ResultItemsByTypeInfo> getTypeResultInfos(
         final Map<String, List<ResultItem>> resultItemsByType) {

      final List<ResultItemsByTypeInfo> infos = new ArrayList<ResultItemsByTypeInfo>();

      for (String type : resultItemsByType.keySet()) {

         // Supertypes may be null, which ResultItemsByTypeInfo treats as none.
         final String[] supertypes = _metadataServiceRegistry.getSupertypes(type);

         final List<ResultItem> resultItems = resultItemsByType.get(type);

         final ResultItemsByTypeInfo typeInfo =
               new ResultItemsByTypeInfo(resultItems, type, supertypes);

         infos.add(typeInfo);
      }

      return infos;
   }

   private void addRemainingPropertiesForAllTypes(final List<ResultItemsByTypeInfo> typeResultInfos,
         final Set<String> objectTypes, final PropertySpec prop) {

      for (String type : objectTypes) {
         addRemainingProperties(typeResultInfos, type, prop);
      }
   }

   private void addRemainingPropertiesByType(String type, Set<String> propertyNames) {
      Set<String> set = _remainingPropertiesByType.get(type);
      if (set == null) {
         set = new HashSet<String>();
         _remainingPropertiesByType.put(type, set);
      }
      set.addAll(propertyNames);
   }

   private void addRemainingProperties(final List<ResultItemsByTypeInfo> typeResultInfos,
         final String type, final PropertySpec propSpec) {

      final List<ResultItemsByTypeInfo> infos = filterByType(type, typeResultInfos);

      // No result group matches the type, so every requested property is remaining, provided
      // objects of that type were enumerated.
      if (ArrayUtil.isNullOrEmpty(infos)) {
         addAllRemainingProperties(type, propSpec);
         return;
      }

      for (ResultItemsByTypeInfo info : infos) {
         final List<ResultItem> resultItems = info.getResultItems();
         final String curType = info.getType();

         // A group without items cannot supply any value, so all of its requested properties
         // remain.
         if (ArrayUtil.isNullOrEmpty(resultItems)) {
            addAllRemainingProperties(curType, propSpec);
            continue;
         }

         // A property counts as remaining for the whole type if any item of the group lacks it.
         // Example: X has "name" and Y lacks it, so "name" is remaining.
         final Set<String> remainingProps = getRemainingProperties(propSpec.propertyNames, resultItems);
         addRemainingPropertiesByType(curType, remainingProps);
      }
   }

   private void addAllRemainingProperties(String type, PropertySpec prop) {
      // add the same type only if there are enumerated objects for it
      final Set<Object> objectsOfThisType = _objectsPerType.get(type);
      // A type without enumerated objects has nothing to fetch properties for.
      if (objectsOfThisType == null || objectsOfThisType.isEmpty()) {
         return;
      }
      final Set<String> remainingPropsInType = getProperties(prop.propertyNames);
      addRemainingPropertiesByType(type, remainingPropsInType);
   }

   private void addParameters(PropertySpec prop) {
      if (prop.parameters == null) {
         return;
      }
      for (ParameterSpec parameterSpec : prop.parameters) {
         // Keyed by parameter property name, so same-named parameters from different specs merge
         // into one set.
         Set<ParameterSpec> set = _parameters.get(parameterSpec.propertyName);
         if (set == null) {
            set = new HashSet<ParameterSpec>();
            _parameters.put(parameterSpec.propertyName, set);
         }

         set.add(parameterSpec);
      }
   }

   private List<ResultItemsByTypeInfo> filterByType(final String type,
         final List<ResultItemsByTypeInfo> typeResultInfos) {

      final List<ResultItemsByTypeInfo> filteredByType = new ArrayList<ResultItemsByTypeInfo>();

      for (ResultItemsByTypeInfo info : typeResultInfos) {
         if (info.ofType(type)) {
            filteredByType.add(info);
         }
      }

      return filteredByType;
   }

   private static Set<String> getRemainingProperties(final String[] propertyNames,
         final List<ResultItem> resultItems) {
      final Set<String> result = new HashSet<String>();

      // Null property names means all properties, recorded as "*".
      if (propertyNames == null) {
         result.add("*");
         return result;
      }

      for (ResultItem resultItem : resultItems) {

         for (String propertyName : propertyNames) {

            // A null value counts as missing, so properties that are null are requested again.
            if (ResultUtil.getPropertyValue(resultItem, propertyName) == null) {
               result.add(propertyName);
            }
         }
      }

      return result;
   }

   private static Set<String> getProperties(String[] propertyNames) {
      final Set<String> result = new HashSet<String>();

      // no property names means all properties
      if (propertyNames == null) {
         result.add("*");
         return result;
      }

      for (String propertyName : propertyNames) {
         result.add(propertyName);
      }

      return result;
   }

   private static Map<String, List<ResultItem>> groupResultItemsPerType(final ResultSetInfo resultInfo) {
      final Map<String, List<ResultItem>> resultItemsByType = new HashMap<String, List<ResultItem>>();

      for (final ResultItem item : resultInfo.getResultSet().items) {
         // Items of unresolved type are grouped under a null key here, unlike addObjectRef, which
         // drops them.
         final String type = QueryUtil.getReferenceType(item.resourceObject);

         List<ResultItem> items = resultItemsByType.get(type);
         if (items == null) {
            items = new ArrayList<ResultItem>();
            resultItemsByType.put(type, items);
         }

         items.add(item);
      }

      return resultItemsByType;
   }

   /**
    * Holds one type's result items together with that type's supertypes, for matching property
    * specs.
    */
   private static class ResultItemsByTypeInfo {

      private final String _type;
      private final Set<String> _superTypes = new HashSet<String>();
      private final List<ResultItem> _resultItems;

      public ResultItemsByTypeInfo(final List<ResultItem> resultItems,
            final String type, final String[] superTypes) {
         _resultItems = resultItems;
         _type = type;

         if (superTypes != null) {
            for (String superType : superTypes) {
               _superTypes.add(superType);
            }
         }
      }

      /**
       * Matches the exact type or any supertype. For example, type "B" with supertypes {"A"}
       * matches both "A" and "B".
       */
      public boolean ofType(final String type) {
         // just in case null is passed
         if (type == null) {
            return false;
         }

         // its either of the exact type..
         if (type.equals(_type)) {
            return true;
         }
         // .. or super type
         else {
            return _superTypes.contains(type);
         }
      }

      public String getType() {
         return _type;
      }

      public List<ResultItem> getResultItems() {
         return _resultItems;
      }

   }

}
