/*
 * Keeps an extension only if every object returned for the context satisfies the
 * PropertyConstraints in its "propertyConditions" metadata. apply gathers every property name that
 * any extension's conditions reference and fetches them, plus "@modelKey", in one query over the
 * context objects. Each returned item becomes an ObjectRefPropertyValueHolder, and applyObjectData
 * tests each extension's constraints against all the holders, joined by that extension's AND or OR
 * conjoiner. A null context, no usable first context object or no referenced property returns the
 * input list unchanged, and so does any exception raised while querying or evaluating, after it is
 * logged.
 */
package com.vmware.vise.mvc.filters;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.util.PropertyConstraintCompUtil;
import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionObjectFilter;
import com.vmware.vise.extensionfw.PropertyInfo;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Use ObjectPropertyFilter in ExtensionService.getExtensions to filter against
 * internal property conditions.
 *
 */
public class ObjectPropertyFilter implements ExtensionObjectFilter {

   /**
    * Single required filter property holding each extension's CompositeConstraint.
    */
   private final PropertyInfo[] _filterProperties;
   /**
    * Single required context property holding the objects to test.
    */
   private final PropertyInfo[] _contextProperties;
   private final QueryService _queryService;
   private final ObjectReferenceService _objRefService;

   private static final Log _logger = LogFactory
         .getLog(ObjectPropertyFilter.class);

   /**
    * Metadata key whose value must be a CompositeConstraint; any other type fails the cast in
    * extractCompositeConstraint.
    */
   private static final String PROPERTY_CONDITIONS = "propertyConditions";

   /**
    * Context key whose value may be an array or a single object; getContextObjects handles both.
    */
   private static final String CONTEXT_OBJECTS = "contextObjects";

   private static final String TYPE = "/@type";

   @Autowired
   public ObjectPropertyFilter(
         QueryServiceFactory queryServiceFactory,
         @Qualifier("objectReferenceService") ObjectReferenceService objRefService) {
      _objRefService = objRefService;
      // The query service is obtained once here and reused by every apply call.
      _queryService = queryServiceFactory.getQueryService();

      PropertyInfo conditions = new PropertyInfo();
      conditions.name = PROPERTY_CONDITIONS;
      conditions.type = CompositeConstraint.class.getName();
      conditions.optional = false;
      _filterProperties = new PropertyInfo[] { conditions };

      PropertyInfo objects = new PropertyInfo();
      objects.name = CONTEXT_OBJECTS;
      objects.type = Object[].class.getName();
      objects.optional = false;
      _contextProperties = new PropertyInfo[] { objects };
   }

   @Override
   public boolean returnsInstantly() {
      // apply runs a data query, so the result is not immediate.
      return false;
   }

   @Override
   public PropertyInfo[] getContextProperties() {
      return _contextProperties;
   }

   @Override
   public PropertyInfo[] getFilterProperties() {
      return _filterProperties;
   }

   @Override
   public List<ExtensionInfo> apply(List<ExtensionInfo> extensionInfos,
         Map<String, Object> context) {
      List<ExtensionInfo> result = null;
      if (context == null) {
         return extensionInfos;
      }

      Object[] contextObjects = getContextObjects(context);

      // Only the first element is checked for null, because its type drives both the fetch list
      // and the query's source type.
      if ((contextObjects.length == 0) || (contextObjects[0] == null)) {
         return extensionInfos;
      }

      Set<String> properties = getProperties(extensionInfos);

      // No extension has usable conditions, so a query would decide nothing.
      if (properties.size() == 0) {
         return extensionInfos;
      }

      // Added to the set, so it collapses with a condition that already names it, and the key
      // property is always among those fetched.
      properties.add("@modelKey");
      String[] propertiesToFetch = extractPropertiesToFetch(contextObjects,
            properties);

      if (propertiesToFetch.length == 0) {
         return extensionInfos;
      }

      // The query selects from this one type only, taken from the first context object.
      String objectType = _objRefService.getResourceObjectType(
            contextObjects[0]);

      try {
         // Fetches the referenced properties for the items whose @modelKey is among the context
         // objects.
         ResultSet queryResult = _queryService
               .select(propertiesToFetch)
               .from(new String[] { objectType })
               .where("@modelKey",
                     PropertyPredicate.ComparisonOperator.IN, Arrays.asList(contextObjects))
               .fetch();

         // One holder per returned item; a context object the query does not return gets no holder
         // and is never tested, and an empty result keeps every extension.
         Collection<ObjectRefPropertyValueHolder> objectPropertyValueList =
               createObjectPropertyValueList(queryResult, contextObjects);

         result = applyObjectData(extensionInfos, objectPropertyValueList);
      } catch (Exception e) {
         result = extensionInfos;
         _logger.error("Error when doing filter based on object properties ", e);
      }

      return result;
   }

   /**
    * An array value is used as is; anything else, including null for a missing key, becomes a
    * one-element array, so an empty result only comes from an empty array.
    */
   private Object[] getContextObjects(Map<String, Object> context) {
      Object[] contextObjects;

      Object contextObjectsObj = context.get(CONTEXT_OBJECTS);
      if (contextObjectsObj instanceof Object[]) {
         contextObjects = (Object[]) contextObjectsObj;
      } else {
         contextObjects = new Object[] { contextObjectsObj };
      }
      return contextObjects;
   }

   /**
    * Return the set of all properties that are referred in property conditions
    * for all available views.
    */
   private Set<String> getProperties(List<ExtensionInfo> extensionInfos) {
      Set<String> properties = new HashSet<String>();

      for (ExtensionInfo extInfo : extensionInfos) {
         List<PropertyConstraint> pcs =
               extractPropertyConstraints(extInfo);
         // An extension without conditions only adds no names here; applyObjectData later keeps
         // it.
         if (pcs == null) {
            _logger.error(
                  "Invalid metadata for extension info:" + extInfo.getId());
            continue;
         }
         properties.addAll(extractPropertyNames(pcs));
      }
      return properties;
   }

   /**
    * Copies every property the result set lists into a holder keyed by the item's key, so holder
    * values can be looked up by the same names the conditions use.
    */
   private Collection<ObjectRefPropertyValueHolder> createObjectPropertyValueList(
         ResultSet queryResult, Object[] contextObjects) {
      List<ObjectRefPropertyValueHolder> result = new ArrayList<>();
      List<ResourceItem> resourceItems = queryResult.getItems();

      for (ResourceItem ri : resourceItems) {
         Object o = ri.getKey();
         ObjectRefPropertyValueHolder or = new ObjectRefPropertyValueHolder(o);
         result.add(or);

         for (String property : queryResult.getProperties()) {
            or.addPropertyValue(property, ri.get(property));
         }
      }

      return result;
   }

   private Set<String> extractPropertyNames(List<PropertyConstraint> conditions) {
      if (conditions == null) {
         return null;
      }
      Set<String> output = new HashSet<String>(conditions.size());

      for (PropertyConstraint pc : conditions) {
         String name = pc.propertyName;
         if (StringUtil.isNullOrEmpty(name)) {
            continue;
         }

         int index = name.indexOf(TYPE);
         if (index >= 0) {
            // fetch the underlying property, the type is derived from its value
            name = name.substring(0, index);
         }
         output.add(name);
      }
      return output;
   }

   /**
    * Returns null when there is no CompositeConstraint or it has no nested constraints; otherwise
    * only direct PropertyConstraint children with a name are kept, so nested composites are
    * ignored and the list may be empty.
    */
   private List<PropertyConstraint> extractPropertyConstraints(
         ExtensionInfo extInfo) {
      List<PropertyConstraint> result = null;
      CompositeConstraint constraint =
            extractCompositeConstraint(extInfo);
      if ((constraint != null) && (constraint.nestedConstraints != null)) {
         result = new ArrayList<PropertyConstraint>(constraint.nestedConstraints.length);
         for (Constraint c : constraint.nestedConstraints) {
            if (!(c instanceof PropertyConstraint)) {
               continue;
            }
            PropertyConstraint pc = (PropertyConstraint) c;
            if (!StringUtil.isNullOrEmpty(pc.propertyName)) {
               result.add(pc);
            }
         }
      }

      return result;
   }

   private CompositeConstraint extractCompositeConstraint(
         ExtensionInfo extInfo) {
      CompositeConstraint result = null;

      if (extInfo.getMetadata() == null) {
         return null;
      }
      result = (CompositeConstraint) extInfo.getMetadata()
            .get(PROPERTY_CONDITIONS);
      return result;
   }

   /**
    * Falls back to AND when the extension has no constraint or no conjoiner set.
    */
   private Conjoiner extractComparisonConjoiner(ExtensionInfo extInfo) {
      CompositeConstraint constraint =
            extractCompositeConstraint(extInfo);
      if ((constraint != null) && (constraint.conjoiner != null)) {
         return constraint.conjoiner;
      }
      return Conjoiner.AND;
   }

   /**
    * Copies the set into an array in HashSet order, so the order of the fetched properties is not
    * fixed.
    */
   private String[] extractPropertiesToFetch(Object[] contextObjects,
         Set<String> uniqueProperties) {
      String[] result = new String[0];
      if (contextObjects[0] == null) {
         return result;
      }
      result = new String[uniqueProperties.size()];

      int i = 0;
      for (String str : uniqueProperties) {
         result[i++] = str;
      }

      return result;
   }

   private List<ExtensionInfo> applyObjectData(
         List<ExtensionInfo> extensionInfos,
         Collection<ObjectRefPropertyValueHolder> objectPropertyValues) {
      List<ExtensionInfo> output = new ArrayList<ExtensionInfo>();

      for (ExtensionInfo extInfo : extensionInfos) {
         List<PropertyConstraint> pcs = extractPropertyConstraints(extInfo);
         // Extensions with no conditions are always kept.
         if (pcs == null) {
            output.add(extInfo);
            continue;
         }

         // The conjoiner joins one extension's constraints for a single object; across objects the
         // results are always joined by AND.
         Conjoiner comparisonConjoiner = extractComparisonConjoiner(extInfo);

         // keep this extension in output only if it provides the desired
         // comparison to all input objects
         if (computeComparisonsForObjects(
               objectPropertyValues, pcs, comparisonConjoiner)) {
            output.add(extInfo);
         }
      }

      return output;
   }

   /**
    * Stops at the first failing constraint; an empty list yields true, so a composite holding no
    * property constraints passes under AND.
    */
   private boolean computeANDedComparisons(
         ObjectRefPropertyValueHolder objectPropVal,
         List<PropertyConstraint> nestedConstraints) {
      boolean result = true;

      // if one of the comparisons is not satisfied the whole func returns false
      for (PropertyConstraint pc : nestedConstraints) {
         result &= computeComparisonForObject(objectPropVal, pc);
         if (!result) {
            return false;
         }
      }
      return true;
   }

   /**
    * Stops at the first passing constraint; an empty list yields false, so under OR the same empty
    * composite fails whenever at least one holder exists.
    */
   private boolean computeORedComparisons(
         ObjectRefPropertyValueHolder objectPropVal,
         List<PropertyConstraint> nestedConstraints) {
      boolean result = false;

      // if one of the comparisons is satisfied the whole func returns true
      for (PropertyConstraint pc : nestedConstraints) {
         result |= computeComparisonForObject(objectPropVal, pc);
         if (result) {
            return true;
         }
      }
      return false;
   }

   /**
    * Every holder must pass, and the loop stops at the first that fails; with no holders the
    * result stays true.
    */
   private boolean computeComparisonsForObjects(
         Collection<ObjectRefPropertyValueHolder> objectPropertyValues,
         List<PropertyConstraint> nestedConstraints,
         Conjoiner conjoiner) {
      boolean output = true;

      for (ObjectRefPropertyValueHolder objectPropVal : objectPropertyValues) {
         output &= computeComparisonsForObject(objectPropVal, nestedConstraints,
               conjoiner);
         if (!output) {
            break;
         }
      }
      return output;
   }

   private boolean computeComparisonsForObject(
         ObjectRefPropertyValueHolder objectPropVal,
         List<PropertyConstraint> nestedConstraints,
         Conjoiner conjoiner) {
      // Any conjoiner other than AND or OR leaves the result false for every object.
      boolean result = false;
      if (conjoiner == Conjoiner.AND) {
         result = computeANDedComparisons(objectPropVal, nestedConstraints);
      } else if (conjoiner == Conjoiner.OR) {
         result = computeORedComparisons(objectPropVal, nestedConstraints);
      }
      return result;
   }

   private boolean computeComparisonForObject(
         ObjectRefPropertyValueHolder objectPropVal,
         PropertyConstraint propertyConstraint) {
      boolean result = false;

      String propertyName = propertyConstraint.propertyName;
      if (StringUtil.isNullOrEmpty(propertyName)) {
         return false;
      }

      Object objectPropVaue = extractPropertyValue(objectPropVal, propertyName);
      // The stored value is compared with the constraint's comparableValue using its comparator; a
      // missing property arrives here as null.
      result = PropertyConstraintCompUtil.matchValues(objectPropVaue,
            propertyConstraint.comparableValue,
            propertyConstraint.comparator);
      return result;
   }

   private Object extractPropertyValue(ObjectRefPropertyValueHolder objectPropVal, String name) {
      Object result = null;
      Object sourceObject = objectPropVal.getSourceObject();
      if (sourceObject == null) {
         return result;
      }
      Map<String, Object> pvm = objectPropVal.getPropertyValueMap();
      if (pvm == null) {
         return result;
      }
      int index = name.indexOf(TYPE);
      if (index >= 0) {
         // extract the serialized object type from the property value
         String propName = name.substring(0, index);
         Object propValue = pvm.get(propName);
         if (propValue != null) {
            result = _objRefService.getResourceObjectType(propValue);
         }
      } else {
         result = (pvm.get(name) != null) ? pvm.get(name) : null;
      }

      // An enum value is compared by its constant's name, so a condition written as that name as a
      // String can match.
      if ((result != null) && result.getClass().isEnum()) {
         // get the string representation of Enum for accurate comparisons
         result = ((Enum<?>) result).name();
      }

      return result;
   }

   /**
    * Pairs a result item's key with its fetched values; the map is created lazily on the first
    * addPropertyValue and stays null until then, which extractPropertyValue treats as having no
    * values.
    */
   private static class ObjectRefPropertyValueHolder {
      final Object _sourceObject;
      Map<String, Object> _propertyValueMap;

      private ObjectRefPropertyValueHolder(Object sourceObject) {
         _sourceObject = sourceObject;
      }

      private Object getSourceObject() {
         return _sourceObject;
      }

      private Map<String, Object> getPropertyValueMap() {
         return _propertyValueMap;
      }

      private void addPropertyValue(String property, Object value) {
         if (_propertyValueMap == null) {
            _propertyValueMap = new HashMap<String, Object>();
         }
         _propertyValueMap.put(property, value);
      }
   }
}
