package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DerivedPropertyDataInternal;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.IdentityHashSet;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rewrites queries that ask for derived properties so providers are asked for the source
 * properties instead. It then gathers the source values from the result sets so the derived values
 * can be computed later.
 */
public final class DerivedPropertyManager {
   private static final Log _logger =
      LogFactory.getLog(DerivedPropertyManager.class);

   private final DataServiceExtensionRegistryInternal _dataAdapterRegistry;
   private final QuerySpecBuilder _querySpecBuilder;
   private final ObjectReferenceService _objectReferenceService;
   private final SubTypeResolver _subTypeResolver;

   
   public DerivedPropertyManager(
      DataServiceExtensionRegistryInternal dataAdapterRegistry,
      QuerySpecBuilder querySpecBuilder,
      ObjectReferenceService objectReferenceService,
      SubTypeResolver subTypeResolver) {
      _dataAdapterRegistry = dataAdapterRegistry;
      _querySpecBuilder = querySpecBuilder;
      _objectReferenceService = objectReferenceService;
      _subTypeResolver = subTypeResolver;
   }
   
   /**
    * Replaces DerivedProperty QuerySpecs to the corresponding source
    * properties QuerySpecs.
    * @param specs - array of QuerySpecs
    * @return map with key: updated QuerySpec (with source props, or the original),
    * value: Pair: first: original QuerySpec,
    * second: DerivedPropertyData with the source property names by type,
    * or null if the QuerySpec was not updated.
    */
   Map<QuerySpec, Pair<QuerySpec, DerivedPropertyDataInternal>>
      replaceDerivedWithSourcePropsInQueries(QuerySpec[] specs) {
         
      // Null or empty input yields an empty map, not null.
      if (ArrayUtil.isNullOrEmpty(specs)) {
         return new HashMap<QuerySpec, Pair<QuerySpec, DerivedPropertyDataInternal>>();
      }
      
      Map<QuerySpec, Pair<QuerySpec, DerivedPropertyDataInternal>> result = 
         new HashMap<QuerySpec, Pair<QuerySpec, DerivedPropertyDataInternal>>();
      
      Map<QuerySpec, Pair<QuerySpec, Map<String, List<String>>>> resultMap = 
         replaceDerivedWithSourceProps(specs);
      
      // Every input spec ends up in the result. Enriched specs are keyed by their enriched clone
      // and the others by themselves with null data, so callers can always map back to the
      // original. Equal input specs collapse into one entry.
      for (QuerySpec origSpec : specs) {

         Pair<QuerySpec, Map<String, List<String>>> enrichedQuerySpecWithSourcePropsMap =
            resultMap.get(origSpec);
         
         if (enrichedQuerySpecWithSourcePropsMap != null) {
            
            QuerySpec enrichedQuerySpec = enrichedQuerySpecWithSourcePropsMap.first;            
            
            // Each enriched spec gets its own empty value map, which collectDerivedPropertyData
            // fills once results are back.
            DerivedPropertyDataImpl derivedPropertyData = new DerivedPropertyDataImpl(
                  enrichedQuerySpecWithSourcePropsMap.second,
                  new HashMap<Object, Map<String,Object>>());
            
            result.put(enrichedQuerySpec, new Pair<QuerySpec, DerivedPropertyDataInternal>(
                  origSpec,
                  derivedPropertyData,
                  false));
         }
         else {
            result.put(origSpec, new Pair<QuerySpec, DerivedPropertyDataInternal>(
                  origSpec, null, false));
         }
      }
      
      return result;
   }
   
   /**
    * Appends to the results the derived properties of the given type found
    * among the given props, together with their source properties.
    */
   private void appendDerivedPropertiesForTypeAndProperties(String type, Set<String> props,
      Map<String, Pair<Set<String>, Set<String>>> results) {
      // A type whose props name no derived property leaves results untouched. Otherwise put
      // replaces any entry already stored for that type.
      assert results != null;
            
      Map<String, Set<String>> sourceProps = 
         getSourceProperties(type, props);
      
      if (sourceProps.isEmpty()) {
         return;
      }
      
      // first holds the derived names that have a provider, second the union of their sources. For
      // example, "a" from {x,y} and "b" from {y,z} give first {a,b} and second {x,y,z}.
      results.put(type, new Pair<Set<String>, Set<String>>(
         sourceProps.keySet(), 
         mergeSourceProperties(sourceProps),
         true));
   }
   
   /**
    * @return map with key: original QuerySpec and value: pair: first: the
    * QuerySpec enriched with source properties, second: the source property
    * names by type. QuerySpecs that could not be enriched are not included.
    */
   private Map<QuerySpec, Pair<QuerySpec, Map<String, List<String>>>> 
      replaceDerivedWithSourceProps(QuerySpec[] specs) {
      
      // Specs that cannot be enriched are left out, and callers treat a missing key as unchanged.
      Map<QuerySpec, Pair<QuerySpec, Map<String, List<String>>>> enrichedQuerySpecsMap = 
         new HashMap<QuerySpec, Pair<QuerySpec,Map<String,List<String>>>>();
                  
      for (QuerySpec spec : specs) {

         // A fresh map per spec, so each enriched spec carries only its own types' source names.
         Map<String, List<String>> originalToEnrichedPropertyNamesMap = 
            new HashMap<String, List<String>>();
               
         QuerySpec enrichedQuerySpec = replaceDerivedWithSourceProps(spec, 
               originalToEnrichedPropertyNamesMap);     
         
         if (enrichedQuerySpec != null) {
            enrichedQuerySpecsMap.put(spec, 
                  new Pair<QuerySpec, Map<String,List<String>>>(                  
                     enrichedQuerySpec, originalToEnrichedPropertyNamesMap, true));
         }
      }
      
      return enrichedQuerySpecsMap;
   }
   
   /**
    * @return enriched with source propertes query spec, or null if
    * query could not have source properties added.
    */
   private QuerySpec replaceDerivedWithSourceProps(QuerySpec spec, 
      Map<String, List<String>> originalToEnrichedPropertyNamesMap) {
      assert spec != null;
      assert originalToEnrichedPropertyNamesMap != null;
      
      Map<String, Pair<Set<String>, Set<String>>> typesToSourceProps = 
         getSourceProperties(spec);
      
      if (typesToSourceProps == null || typesToSourceProps.isEmpty()) {
         return null;
      }
      
      // Each type's rewrite is applied on top of the previous type's clone, so the final spec
      // holds the replacements for all types.
      QuerySpec lastEnrichedQuerySpec = spec;      
      boolean enriched = false;
      
      for (String type : typesToSourceProps.keySet()) {
         Pair<Set<String>, Set<String>> pair = typesToSourceProps.get(type);         
         lastEnrichedQuerySpec = 
            replaceDerivedWithSourcePropsForType(lastEnrichedQuerySpec, type, 
               pair.first, pair.second);
         // One failing type makes the whole spec count as not enriched, and the clones built for
         // earlier types are dropped.
         if (lastEnrichedQuerySpec == null) {
            enriched = false;
            break;
         }
         else {
            enriched = true;
            originalToEnrichedPropertyNamesMap.put(type, new ArrayList<String>(pair.second));
         }
      }   
      
      if (enriched) {
         return lastEnrichedQuerySpec;
      }
      else {
         return null;
      }
   }
   
   /**
    * @return Map<String, Pair<Set<String>, Set<String>>>: key: providerType,
    * value: Pair: first: derived properties
    * second: set of source properties
    */
   private Map<String, Pair<Set<String>, Set<String>>> getSourceProperties(QuerySpec spec) {
      
      if (spec == null) {
         return null;
      }
      
      Map<String, Set<String>> queryProps = _querySpecBuilder.getQueryProperties(spec, true);
      
      if (queryProps == null || queryProps.size() == 0) {
         return null;
      }
      else {
         Map<String, Pair<Set<String>, Set<String>>> typesToSourcePropsMap =
            new HashMap<String, Pair<Set<String>, Set<String>>>();
         
         Set<String> types = queryProps.keySet();
         
         for (String type : types) {
            // The "*" entry is not a type; its props are matched against every registered type
            // after this loop.
            if ("*".equals(type)) {
               continue;
            }
            
            Set<String> props = queryProps.get(type);
            
            //get derived props
            appendDerivedPropertiesForTypeAndProperties(type, props, typesToSourcePropsMap);
            
            // Also look for derived properties of the sub-types
            // which are not queried explicitly.
            Set<String> subTypes = _subTypeResolver.getSubTypes(type);
            // The parent's property names are also tried on each sub-type. Sub-types queried
            // explicitly are skipped here because the outer loop handles them with their own
            // props.
            if (subTypes == null || subTypes.isEmpty()) {
               continue;
            }
           
            for (String subType : subTypes) {
               if (types.contains(subType)) {
                  continue;
               }
   
               appendDerivedPropertiesForTypeAndProperties(subType, props, typesToSourcePropsMap);
            }
         }

         Set<String> wildCardProps = queryProps.get("*");
         
         if (wildCardProps != null && !wildCardProps.isEmpty()) {
            // For wildcards, look for derived-properties for every type
            // a derived-property provider is registered for.
           
            Set<String> registeredTypes =
               _dataAdapterRegistry.getDerivedPropertyProvidersRegisteredTypes();
   
            for (String type : registeredTypes) {
               appendDerivedPropertiesForTypeAndProperties(type, wildCardProps, 
                  typesToSourcePropsMap);
            }
         }
         
         // Empty becomes null so the caller needs only one check.
         if (typesToSourcePropsMap.size() == 0) {
            return null;
         }
         else {
            return typesToSourcePropsMap;
         }
      }
   }
   
   /**
    * If the query props contain derived properties, this function enriches
    * the query spec with the relevant source properties needed to compute these derived
    * props.
    * 
    * The derived properties are replaced by the source properties in every property
    * spec without relation whose type is the given type or not set. If no property
    * spec has the given type, a new property spec with the source properties is added.
    * 
    * @return the enriched clone of the query spec, or null if it was not enriched
    */
   private QuerySpec replaceDerivedWithSourcePropsForType(QuerySpec spec, 
      String type, Set<String> derivedPropertyNames, Set<String> sourcePropertyNames) {
      
      assert spec != null;
      assert type != null;
      
      // Null here makes the caller treat the whole spec as not enriched.
      if (CollectionUtil.isNullOrEmpty(sourcePropertyNames) || 
         CollectionUtil.isNullOrEmpty(derivedPropertyNames)) {
         return null;
      }
      
      try {
         
         /*
          * To be robust in detecting derived properties from an 
          * already FORMATTED query, derivedPropertyNames
          * should contain the derived properties / info required.
          * i.e. "ip.@formatted"
          */
         Set<String> searchForProperties = new HashSet<String>(derivedPropertyNames);
         // Only the formatted variants are removed; the source properties added later are plain
         // names.
         for (String derivedProperty : derivedPropertyNames) {
            searchForProperties.add(derivedProperty + ".@formatted");
         }        

         boolean matchingPropertySpecFound = false;
         boolean enrichedSuccessfully = false;

         List<PropertySpec> newPropertySpecs = new ArrayList<PropertySpec>();

         if (spec.resourceSpec.propertySpecs != null) {
            for (PropertySpec origPropSpec: spec.resourceSpec.propertySpecs) {
               if (origPropSpec == null) {
                  continue;
               }
               
               PropertySpec newPropertySpec = replaceDerivedWithSourceProps(origPropSpec, 
                  type, searchForProperties, sourcePropertyNames);
               
               // Specs that cannot be rewritten (relation set, other type, no names) are kept
               // unchanged in their original position.
               if (newPropertySpec == null) {
                  newPropertySpec = origPropSpec;
               }
               else {
                  // This becomes true only when a rewritten spec names the type explicitly. Specs
                  // with a null type lose their derived names but gain no source props, so a typed
                  // spec is still appended below.
                  if (matchingPropertySpecFound || type.equals(newPropertySpec.type)) {
                     matchingPropertySpecFound = true;
                  }                  
                  enrichedSuccessfully = true;
               }
               newPropertySpecs.add(newPropertySpec);
            }
         }

         // No typed spec took the source props, so one is appended for this type to make the
         // provider fetch them.
         if (!matchingPropertySpecFound) {
            PropertySpec enrichingPropertySpec = new PropertySpec();
            enrichingPropertySpec.type = type;
            
            enrichingPropertySpec.propertyNames = new String[sourcePropertyNames.size()];
            sourcePropertyNames.toArray(enrichingPropertySpec.propertyNames);
               
            newPropertySpecs.add(enrichingPropertySpec);
            
            enrichedSuccessfully = true;
         }
         
         if (enrichedSuccessfully) {
            QuerySpec clonedQuerySpec = spec.clone();
            // The new array keeps the original specs' order, with any appended spec last.
            clonedQuerySpec.resourceSpec.propertySpecs = new PropertySpec[newPropertySpecs.size()];
            newPropertySpecs.toArray(clonedQuerySpec.resourceSpec.propertySpecs);
            return clonedQuerySpec;
         }
         
      } catch (CloneNotSupportedException e) {
         // A clone failure is logged and ends with null, so the query is treated as not enriched.
         _logger.warn("Error has occurred while enriching QuerySpec: " + spec);
      }
   
      return null;
   }
   
   /**
    * Replaces a DerivedProperties PropertySpec with the corresponding 
    * SourceProperties PropertySpec. This is done ONLY if:
    * <ul>
    * <li>the property spec has its type not specified to <code>null</code>
    * or eqaul to the requested type
    * <li>object relations to the requested type is not specified. I.e. if the 
    * type is deep-down in a relation, the current PropertySpec is not used.
    * </ul>
    * 
    * @return the updated clone of the property spec, or null if it cannot be replaced
    */
   private PropertySpec replaceDerivedWithSourceProps(PropertySpec propertySpec,
      String type, Set<String> derivedPropsWithFormatting, 
      Set<String> sourceProps)
      throws CloneNotSupportedException {
      
      assert propertySpec != null;
      
      if (!canRepalceDerivedProperty(propertySpec, type)) {
         return null;
      }
      
      // clone propertySpec
      PropertySpec clonedPropertySpec = propertySpec.clone();
      
      // LinkedHashSet keeps the requested order and drops duplicates, and source props go after
      // the remaining names. For example, ["name","ip"] with "ip" derived from {"addr"} becomes
      // ["name","addr"].
      Set<String> props = new LinkedHashSet<String>();
      props.addAll(Arrays.asList(propertySpec.propertyNames));
      
      // Remove any derived properties.
      //
      props.removeAll(derivedPropsWithFormatting);
      
      // If the type is set in this PropertySpec, add the source properties to it. 
      // If the type is not set, that would mean that this propertySpec 
      // is for multiple types
      // and thus we cannot safely add any type-specific props.
      //
      if (propertySpec.type != null) {
         props.addAll(sourceProps);
      }
      
      clonedPropertySpec.propertyNames = new String[props.size()];
      props.toArray(clonedPropertySpec.propertyNames);
      
      return clonedPropertySpec;
   }
   
   /**
    * Collects derived property data required for post-processing.
    * @param resultSets - map containing the result sets corresponding to each
    * query spec
    * @param derivedPropertyDataMap - map from enriched-with-source-properties query
    * to the derived property data for this enriched query. 
    */
   void collectDerivedPropertyData(Map<QuerySpec, ResultSetInfo> resultSets, 
         Map<QuerySpec, DerivedPropertyDataInternal> derivedPropertyDataMap) {
      
      // Nothing to collect when either map is null or empty.
      if ((resultSets == null || resultSets.isEmpty()) ||
         (derivedPropertyDataMap == null || derivedPropertyDataMap.isEmpty())) {
         return;
      }
   
      Set<QuerySpec> querySpecs = resultSets.keySet();
      
      for (QuerySpec querySpec : querySpecs) {
         
         // Result sets are keyed by the enriched specs, so this map must use those same enriched
         // specs as keys.
         DerivedPropertyDataInternal derivedPropertyData = 
            derivedPropertyDataMap.get(querySpec);
         
         if (derivedPropertyData == null) {
            // No derived property data for this query.
            continue;  
         }
         
         ResultSetInfo info = resultSets.get(querySpec);
         if (info == null || info.getResultSet() == null) {
            continue;
         }
         
         collectSourcePropertyValues(info, derivedPropertyData);
      }
   }
   
   /**
    * Collects the values of the source properties from the data provider result set 
    * used for computing derived properties and adds them to the derived property data.
    * 
    * @param info - ResultSetInfo to retrieve from data
    * @param derivedPropertyData - the derived property data to add the values to
    */
   private void collectSourcePropertyValues(ResultSetInfo info,
      DerivedPropertyDataInternal derivedPropertyData) {
      
      derivedPropertyData.addSourcePropertyValuesByObject(
         getSourcePropertyValues(info, 
            derivedPropertyData.getSourcePropertyNamesByType()));
   }
   
   /**
    * @return Map keyed by resourceObjects
    */
   private Map<Object, Map<String, Object>> getSourcePropertyValues(ResultSetInfo info,
      Map<String, List<String>> sourcePropertyNamesByType) {
      
      // Callers pass only infos whose result set is non-null.
      ResultItem[] resultItems = info.getResultSet().items;
      
      if (ArrayUtil.isNullOrEmpty(resultItems)) {
         return new HashMap<Object, Map<String,Object>>();
      }

      Map<Object, Map<String, Object>> sourcePropertyValuesByObject = 
         new HashMap<Object, Map<String,Object>>();
      
      for (ResultItem resultItem : resultItems) {
         
         Object resourceObject = resultItem.resourceObject; 
         String type = _objectReferenceService.getResourceObjectType(resourceObject);
         // The item's own type decides which source names are picked. An item of a type with no
         // entry still gets an empty map.
         List<String> propertyNames = sourcePropertyNamesByType.get(type);
         PropertyValue[] properties = resultItem.properties;
         
         // An object that appears in several items collects its values into one map, and a later
         // value for the same name overwrites an earlier one.
         Map<String, Object> sourcePropertyValues = 
            sourcePropertyValuesByObject.get(resourceObject); 
         if (sourcePropertyValues == null) {
            sourcePropertyValues = new HashMap<String, Object>();
         }
         
         if (!ArrayUtil.isNullOrEmpty(propertyNames) && 
            !ArrayUtil.isNullOrEmpty(properties)) {
            for (PropertyValue property : properties) {
               if (property != null && propertyNames.contains(property.propertyName)) {
                  //FIXME fix for potential type issue for propertyname - i.e 
                  //property might exist twice for two instances of the same 
                  //resourceObject with the same propertyname but with different
                  //types...
                  sourcePropertyValues.put(property.propertyName, property.value);
               }
            }
         }
         // Every item's object gets an entry, even an empty one.
         sourcePropertyValuesByObject.put(resourceObject, sourcePropertyValues);
      }
      
      return sourcePropertyValuesByObject;
   }
   
   /**
    * Returns derived name to source names, only for names that have a derived-property provider
    * registered for this type. Never returns null.
    */
   private final Map<String, Set<String>> getSourceProperties(String providerType, 
      Set<String> propNames) {
      Collection<PropertyProviderInfo> propInfos = 
         _dataAdapterRegistry.getDerivedPropertyProviders(providerType, propNames);
      
      if (propInfos.isEmpty()) {
         return new HashMap<String, Set<String>>(0);
      }
      
      // An identity set scans each adapter once, even when it serves several of the requested
      // properties.
      IdentityHashSet<PropertyProviderAdapter> adapters =
         new IdentityHashSet<PropertyProviderAdapter>();
      for (PropertyProviderInfo propInfo : propInfos) {
         adapters.add(propInfo.propertyProvider);
      }
      
      return getSourcePropertiesFromPropertyAdapters(adapters, providerType, propNames);
   }
   
   /**
    * Adapters declaring the same derived property on this type contribute the union of their
    * source names. A derived property with no source names maps to an empty set.
    */
   private final Map<String, Set<String>> getSourcePropertiesFromPropertyAdapters(
      Set<PropertyProviderAdapter> adapters, String providerType, Set<String> propNames) {
      
      if (propNames == null || propNames.size() == 0) {
         return new HashMap<String, Set<String>>();
      }
      
      Map<String, Set<String>> result = new HashMap<String, Set<String>>();
      
      for (PropertyProviderAdapter adapter : adapters) {
         TypeInfo[] typeInfos = 
            _dataAdapterRegistry.getProvidedTypeInfos(adapter);
         
         if (ArrayUtil.isNullOrEmpty(typeInfos)) {
            continue;
         }
      
         for (TypeInfo typeInfo : typeInfos) {
            // Only type infos for exactly providerType count here.
            if (!providerType.equals(typeInfo.type) || 
               typeInfo.derivedProperties == null) {
               continue;
            }
            
            for (DerivedPropertyInfo derivedPropInfo : typeInfo.derivedProperties) {
               
               if (!propNames.contains(derivedPropInfo.propertyName)) {
                  // skipping this derived prop, we're not looking for it
                  continue;
               }
               
               Set<String> sourceProps = result.get(derivedPropInfo.propertyName);
               if (sourceProps == null) {
                  sourceProps = new HashSet<String>();
                  result.put(derivedPropInfo.propertyName, sourceProps);
               }
                  
               for (String prop : derivedPropInfo.sourcePropertyNames) {
                  sourceProps.add(prop);
               }               
            }
         }
      }
      
      return result;
   }
   
   private final Set<String> mergeSourceProperties(Map<String, Set<String>> propMap) {
      Set<String> result = new HashSet<String>();
      for (Set<String> dps : propMap.values()) {
         result.addAll(dps);
      }
      
      return result;
   }
   
   /**
    * A derived property cannot be replaced if:
    * <ul>
    *  <li>If the query spec has also specified relations
    *  <li>If the query spec has also specified a different object type
    *  <li>If the query spec has no specified properties
    *  </ul>
    */
   private boolean canRepalceDerivedProperty(PropertySpec propertySpec, String type) {
      // Requires no relation (null or empty), a null or matching type, and at least one property
      // name.
      return StringUtil.isNullOrEmpty(propertySpec.relation) && 
         (propertySpec.type == null || type.equals(propertySpec.type)) && 
         !ArrayUtil.isNullOrEmpty(propertySpec.propertyNames);
   }
}
