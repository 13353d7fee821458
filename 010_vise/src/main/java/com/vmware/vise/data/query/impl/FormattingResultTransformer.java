/*
 * Rewrites query results in place so that properties and facets requested with the ".@formatted"
 * suffix carry formatted values. transform walks each query's result items and, when a result spec
 * exists, its facets; for each requested name ending in the suffix it strips the suffix, finds the
 * matching PropertyDescriptor through the metadata registry, formats the raw value, and renames
 * the returned property back to the suffixed name. Descriptors come from the spec's type, from
 * types reached through relation hops, or, for untyped specs, from each item's own resource object
 * type.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.FacetSpec;
import com.vmware.vise.data.query.FacetValue;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.RelationshipDescriptor;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transforms query results (in place) to their formatted equivalents in
 * case such formatting has been requested in the QuerySpec.
 * <p>
 * To transform a particular query property, make sure its name in the
 * {@link com.vmware.vise.data.PropertySpec PropertySpec} ends with the formatting suffix
 * string, i.e. <code>".@formatted"</code>.
 * </p>
 */
public final class FormattingResultTransformer {
   private static final Log _logger =
      LogFactory.getLog(FormattingResultTransformer.class);

   private final MetadataServiceRegistryInternal _metadataRegistry;
   private final ObjectReferenceService _objectReferenceService;

   public FormattingResultTransformer(
                  MetadataServiceRegistryInternal metdataRegistry,
                  ObjectReferenceService objectReferenceService) {
      assert metdataRegistry != null;
      assert objectReferenceService != null;

      _metadataRegistry = metdataRegistry;
      _objectReferenceService = objectReferenceService;
   }

   /**
    * Transforms query results (in place) to their formatted equivalents in
    * case such formatting has been requested in the QuerySpec.
    * @param resultSets - map containing the result sets corresponding to each query spec
    */
   public void transform(Map<QuerySpec, ResultSetInfo> resultSets) {
      assert resultSets != null;

      // The QuerySpec keys are the ones the results were produced for, so their property specs
      // still hold the suffixed names the caller asked for.
      for (QuerySpec querySpec : resultSets.keySet()) {
         ResultSet resultSet = resultSets.get(querySpec).getResultSet();
         transformResultItems(querySpec.resourceSpec.propertySpecs, resultSet.items);

         if (querySpec.resultSpec == null) {
            continue;
         }
         transformFacets(querySpec.resultSpec.facets, resultSet.facets);
      }
   }

   private void transformFacets(FacetSpec[] facetSpecs, FacetInfo[] facets) {
      if (facets == null || facets.length == 0) {
         return;
      }

      if (facetSpecs == null || facetSpecs.length == 0) {
         return;
      }

      for (FacetSpec spec : facetSpecs) {
         assert spec.propSpec != null;
         assert spec.propSpec.propertyNames.length > 0;

         // A name such as "capacity.@formatted" loses its last 11 characters and becomes
         // "capacity", the name under which the returned facet carries the raw values.
         for (String propName : spec.propSpec.propertyNames) {
            if (needsFormattingTransform(propName)) {
               String propertyNameBeforeSuffix = 
                  propName.substring(0, propName.length() - 
                     ".@formatted".length());

               transformFacetInfo(facets, spec.propSpec, propertyNameBeforeSuffix);
            }
         }
      }
   }

   private void transformFacetInfo(FacetInfo[] infos, PropertySpec propSpec, String propName) {

      String type = propSpec.type;
      String relation = propSpec.relation;

      // A spec without a relation matches only facets that also lack one; with a relation, the
      // relation strings must be equal. Only the first facet matching type, first property name
      // and relation is formatted, because of the break.
      if (relation == null || relation.isEmpty()) {
         for (FacetInfo info : infos) {
            PropertySpec infoPropSpec = info.propSpec;
            if (ObjectUtil.objectsEqual(type, infoPropSpec.type) &&
               ObjectUtil.objectsEqual(propName, infoPropSpec.propertyNames[0]) &&
               (infoPropSpec.relation == null || infoPropSpec.relation.isEmpty())) {
               transformFacetInfo(info);
               break;
            }
         }
      }
      else {
         for (FacetInfo info : infos) {
            PropertySpec infoPropSpec = info.propSpec;
            if (ObjectUtil.objectsEqual(type, infoPropSpec.type) &&
               ObjectUtil.objectsEqual(propName, infoPropSpec.propertyNames[0]) &&
               ObjectUtil.objectsEqual(relation, infoPropSpec.relation)) {
               transformFacetInfo(info);
               break;
            }
         }
      }
   }

   private void transformFacetInfo(FacetInfo info) {
      PropertySpec propSpec = info.propSpec;
      String propName = info.propSpec.propertyNames[0];

      PropertyDescriptor desc = getPropertyDescriptor(propSpec, propName);
      // When no descriptor exists, the facet keeps its unsuffixed name and raw values, and the
      // error names the property with its relation prefix if there is one.
      if (desc == null) {
         String relatedPropName =
            (propSpec.relation == null) ? propName : propSpec.relation + "." + propName;
         _logger.error("Formatting of FacetInfo for property: " + relatedPropName +
            " failed because PropertyDescriptor was not found.");
         return;
      }

      // The first property name is renamed to the suffixed form so the facet answers to the name
      // the caller requested.
      info.propSpec.propertyNames[0] = addFormattingSuffix(propName);
      for (FacetValue facetVal : info.facetValues) {
         facetVal.value = transformValue(desc, facetVal.value);
      }
   }

   private void transformResultItems(PropertySpec[] propertySpecs, ResultItem[] items) {
      if (items == null || items.length == 0) {
         return;
      }

      if (propertySpecs == null || propertySpecs.length == 0) {
         return;
      }

      List<PropertyDescriptor[]> descriptorsPerItem = null;

      for (PropertySpec spec : propertySpecs) {
         for (String propName : spec.propertyNames) {
            if (needsFormattingTransform(propName)) {

               // The per-item descriptor list is built at most once per call, and only when a
               // formatted property sits in an untyped spec. It is then reused for every later
               // spec, so its order must stay aligned with the items array.
               if (StringUtil.isNullOrEmpty(spec.type) && descriptorsPerItem == null) {
                  // descriptors per item are only needed when type is not set
                  descriptorsPerItem = getPropertyDescriptorsForItems(items);
                  assert items.length == descriptorsPerItem.size();
               }

               String propertyNameBeforeSuffix = 
                  propName.substring(0, propName.length() - 
                     ".@formatted".length());

               // Each suffixed name is handled separately, so one spec listing two formatted
               // properties makes two passes over the items.
               transformResultItems(spec, propertyNameBeforeSuffix, items, descriptorsPerItem);
            }
         }
      }
   }

   private void transformResultItems(
      PropertySpec spec, String propertyNameBeforeSuffix, 
      ResultItem[] items, List<PropertyDescriptor[]> descriptorsPerItem) {

      PropertyDescriptor descFromType = null;

      String relatedPropName =
         (spec.relation == null) ? propertyNameBeforeSuffix : spec.relation + "."
            + propertyNameBeforeSuffix;

      // A typed spec resolves one descriptor shared by all items. If it is missing, the whole
      // property is left unformatted for every item instead of failing the query.
      if (!StringUtil.isNullOrEmpty(spec.type)) {
         descFromType = getPropertyDescriptor(spec, propertyNameBeforeSuffix);  
         if (descFromType == null) {               
            _logger.error("Formatting of ResultItems for property [" +  relatedPropName + "]" +
               " failed because PropertyDescriptor was not found.");
            return;
         }
      }            

      // The iterator moves in step with the items loop, one descriptor array per item. It still
      // advances for typed specs even though those arrays are then ignored.
      Iterator<PropertyDescriptor[]> descriptorsIterator =
         (descriptorsPerItem == null) ? null : descriptorsPerItem.iterator();

      for (ResultItem item : items) {

         PropertyDescriptor itemDesc = descFromType;

         PropertyValue[] propertyValues = item.properties;
         PropertyDescriptor[] descriptors =
            (descriptorsIterator == null) ? null : descriptorsIterator.next();

         for (PropertyValue propertyValue: propertyValues) {
            // Only values still carrying the unsuffixed name are touched. Once renamed below, a
            // value no longer matches, so a later pass for the same name skips it.
            if (propertyValue.propertyName.equals(propertyNameBeforeSuffix)) {

               // Without a type, the descriptor is looked up for each matching value, so items of
               // different types in one result can be formatted by different descriptors.
               if (descFromType == null) {
                  itemDesc = getPropertyDescriptorForItem(descriptors, 
                     spec.relation, propertyNameBeforeSuffix, propertyValue);
               }

               if (itemDesc == null) {
                  _logger.error("Formatting of a ResultItem for object [" +
                     item.resourceObject + "]" + " and property [" +
                     relatedPropName + "] failed" +
                     " because PropertyDescriptor was not found.");
                  continue;
               }

               // The value is formatted before the rename, and the rename happens only when a
               // descriptor was found; an item logged as failed keeps its raw value and unsuffixed
               // name.
               propertyValue.value = transformValue(itemDesc, propertyValue.value);
               propertyValue.propertyName = addFormattingSuffix(propertyNameBeforeSuffix);
            }
         }
      }
   }

   private Object transformValue(PropertyDescriptor desc, Object valueToTransform) {
      // Null values pass through untouched, and both their name and null value are kept, since the
      // caller still renames them.
      if (valueToTransform == null) {
         return valueToTransform;
      }

      Object newValue = valueToTransform;

      // A unit takes precedence over a static value space; a descriptor with neither leaves the
      // value as it is.
      if (desc.unit != null) {
         newValue = DataFormatUtil.formatValueWithUnit(
            valueToTransform, desc.unit, desc.displayForm);
      }
      else if (desc.staticValueSpace != null) {
         newValue = DataFormatUtil.formatValueWithStaticValueSpace(
            valueToTransform, desc.staticValueSpace);
      }

      return newValue;
   }

   private PropertyDescriptor getPropertyDescriptor(PropertySpec spec, String name) {
      assert spec != null;

      String type = spec.type;
      String relation = spec.relation;

      // With a relation, the descriptor belongs to the type at the end of the relation chain, not
      // to the spec's own type.
      if (!StringUtil.isNullOrEmpty(relation)) { 
         type = getProviderTypeFromRelationHops(type, relation);
      }

      PropertyDescriptor[] descs = _metadataRegistry.lookUpPropertyDescriptors(type);
      for (PropertyDescriptor desc : descs) {
         // A property may be requested under its descriptor name or any of its aliases; the first
         // descriptor in registry order that matches wins.
         if (desc.name.equals(name) || ArrayUtil.contains(name, desc.aliases)) {
            return desc;
         }
      }

      return null;
   }

   private PropertyDescriptor getPropertyDescriptorForItem(
      PropertyDescriptor[] descriptors, String relation, String name, PropertyValue pValue) {

      // A null descriptor array gives no descriptor, so the caller logs the value as failed and
      // leaves it unformatted.
      if (descriptors == null) {
         return null;
      }

      PropertyDescriptor[] descsToLook = descriptors;
      // With a relation, the item's own descriptors describe the wrong type. Instead, the type of
      // the object the value was read from is looked up, and a value with no resource object
      // cannot be resolved.
      if (!StringUtil.isNullOrEmpty(relation)) {
         // when there are relations, we need to take the type of the end-relation
         if (pValue.resourceObject == null) {
            return null;
         }

         String type = _objectReferenceService.getResourceObjectType(pValue.resourceObject);
         descsToLook = _metadataRegistry.lookUpPropertyDescriptors(type);
      }

      for (PropertyDescriptor desc : descsToLook) {
         if (desc.name.equals(name) || ArrayUtil.contains(name, desc.aliases)) {
            return desc;
         }
      }

      return null;
   }

   /**
    * For result items, returns a list of PropertyDescriptor-s corresponding to each item (by index)
    * @return descriptors of the type of each item
    */
   private List<PropertyDescriptor[]> getPropertyDescriptorsForItems(ResultItem[] items) {
      assert items != null;
      List<PropertyDescriptor[]> descriptorsPerItem = new ArrayList<PropertyDescriptor[]>();

      // The per-type cache means a result of 1000 items of two types needs only two registry
      // lookups, while the list still holds one entry per item in item order.
      Map<String, PropertyDescriptor[]> descriptorsPerType = 
         new HashMap<String, PropertyDescriptor[]>();

      for (ResultItem item : items) {
         String type = _objectReferenceService.getResourceObjectType(item.resourceObject);
         PropertyDescriptor[] descs = descriptorsPerType.get(type);
         if (descs == null) {
            descs = _metadataRegistry.lookUpPropertyDescriptors(type);
            descriptorsPerType.put(type, descs);
         }
         
         descriptorsPerItem.add(descs);
      }

      return descriptorsPerItem;
   }

   private String getProviderTypeFromRelationHops(String providerType, String relationName) {  
      // Hops are separated by ";". For "a;b" starting at type T, hop "a" resolves T to its target
      // U, then hop "b" resolves from U, and the final target type is returned.
      String[] hops = relationName.split(";");
      for (String hop : hops) {
         providerType = getRelationTargetType(providerType, hop);
      }

      return providerType;
   }

   private String getRelationTargetType(String providerType, String relationName) {
      RelationshipDescriptor[] relDescs = 
         _metadataRegistry.lookUpRelationshipDescriptors(providerType, null);

      // The first relationship descriptor whose name matches gives the target type; if none
      // matches, the hop yields null.
      for (RelationshipDescriptor relationDesc : relDescs) {
         if (relationDesc.name.equals(relationName)) {
            return relationDesc.targetType;
         }
      }

      return null;
   }

   private static boolean needsFormattingTransform(String propertyName) {
      assert propertyName != null;

      // The check is a case-sensitive suffix match, so a name containing ".@formatted" anywhere
      // but at its end is left alone.
      if (propertyName.endsWith(".@formatted")) {
         return true;
      }

      return false;
   }

   private String addFormattingSuffix(String propertyName) {
      return propertyName + ".@formatted";
   }
}
