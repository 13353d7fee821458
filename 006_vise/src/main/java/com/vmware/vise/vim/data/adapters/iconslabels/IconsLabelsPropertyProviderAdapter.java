/*
 * Answers data-service property requests for primaryIconId and labelIds on objects of any type,
 * using icon/label specs read from one extension point and object-type ownership read from
 * another. initialize builds a snapshot container and then registers the adapter for every type;
 * each plugin package event builds a fresh snapshot, which replaces the current one only when it
 * is newer. getProperties groups the requested objects by type and asks the current snapshot about
 * each group. The snapshot queries the data service for the properties that spec conditions
 * mention, keeps the specs whose conditions hold, and joins their icon and label ids, putting
 * specs from the package that declared the type first.
 */
package com.vmware.vise.vim.data.adapters.iconslabels;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionListener;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginInfo;
import com.vmware.vise.extensionfw.PluginPackageEvent;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.vim.data.adapters.iconslabels.model.IconLabelSpec;
import com.vmware.vise.vim.data.adapters.iconslabels.model.ObjectRepresentationSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Provides the primaryIconId and labelIds properties for any object type,
 * based on the icon/label extensions held in an ImmutableDataContainer.
 */
public class IconsLabelsPropertyProviderAdapter implements
      PropertyProviderAdapter, ExtensionListener {
   private static final Log _logger =
         LogFactory.getLog(IconsLabelsPropertyProviderAdapter.class);

   /**
    * These are the only two property names the adapter fills in. DELIMITER joins several label ids
    * into one labelIds string.
    */
   private static final String PRIMARY_ICONID_PROPERTY_NAME = "primaryIconId";
   private static final String LABELIDS_PROPERTY_NAME = "labelIds";
   private static final String DELIMITER = ";";

   /**
    * These tags are found by plain substring search, not by an XML parser, so a tag with
    * attributes or inner whitespace is not matched.
    */
   private static final String BEG_TYPES_TOKEN = "<types>";
   private static final String END_TYPES_TOKEN = "</types>";
   private static final String BEG_STRING_TOKEN = "<String>";
   private static final String END_STRING_TOKEN = "</String>";


   /**
    * Set once in the constructor. The two extension point ids are handed to every new container
    * that is built.
    */
   private final ExtensionService _extensionService;
   private final DataServiceExtensionRegistry _registry;
   private final DataService _dataService;
   private final String _iconlabelExtensionPoint;
   private final String _objTypesExtensionPoint;

   //Guards replacing _dataContainer so that only a newer container replaces the current one
   private final Object _dataContainerInitializeLock = new Object();

   //Where we hold all the actual icon/label data
   private volatile ImmutableDataContainer _dataContainer;


   /**
    * Only stores its arguments. No extension data is read until initialize runs.
    */
   public IconsLabelsPropertyProviderAdapter(
         ExtensionService extensionService,
         DataService dataService,
         String iconlabelExp,
         String objTypesExp,
         DataServiceExtensionRegistry registry) {
      _registry = registry;
      _extensionService = extensionService;
      _dataService = dataService;
      _iconlabelExtensionPoint = iconlabelExp;
      _objTypesExtensionPoint = objTypesExp;

   }

   /**
    * The container is loaded before registration so that the first request routed here can find
    * data. If loading fails, registration still happens and requests get the "not initialized"
    * error until a later event loads a container.
    */
   public void initialize() {
      loadDataContainer();
      _registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * The event's contents are not inspected: any plugin package change triggers a full rebuild.
    * Build failures are logged inside loadDataContainer, and the previous container stays in use.
    */
   @Override
   public void handleEvent(PluginPackageEvent event) throws Exception {
      loadDataContainer();
   }

  @Override
  public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
     ValidationUtil.paramsNotNull(
           new Object[] {
                 propertyRequest
           });

     Object[] objects = propertyRequest.objects;
     PropertySpec[] properties = propertyRequest.properties;

     ResultSet resultSet = new ResultSet();

     //Translate the heterogeneous array propertyRequest.objects[] into a bunch of homogeneous
     //arrays based on the type of each object in propertyRequest.objects[]
     Map<String, List<Object>> objectsByType = getSplitObjectsByType(objects);

     // Items from all type groups are collected here. Their order follows HashMap iteration over
     // types, not the order of the requested objects.
     List<ResultItem> allItems = new ArrayList<>();
     // The volatile field is read once into a local, so the whole request uses one snapshot even
     // if handleEvent swaps in a new container at the same time.
     ImmutableDataContainer dataContainer = _dataContainer;
     // A null container means no build has succeeded yet. In that case the caller gets an empty
     // item array plus an error instead of an exception.
     if (dataContainer == null) {
        resultSet.items = new ResultItem[0];
        resultSet.error = new IllegalStateException("Icons adapter not initialized");
        return resultSet;
     }
     for (Entry<String, List<Object>> entry : objectsByType.entrySet()) {
        String type = entry.getKey();
        List<Object> objs = entry.getValue();
        // A failure for one type is logged and stored in resultSet.error, and the other types
        // still run. Items from types that succeeded are still returned. If several types fail,
        // only the last exception is kept.
        try {
           List<ResultItem> items = dataContainer.getResultItems(
                 type,
                 objs,
                 properties);
           allItems.addAll(items);
        } catch (Exception e) {
           _logger.error(e);
           resultSet.error = e;
        }

     }

     resultSet.items = allItems.toArray(new ResultItem[allItems.size()]);

     return resultSet;
  }


   /**
    * The container is built outside the lock because construction reads every extension and can be
    * slow. Only the swap itself is serialized.
    */
   private void loadDataContainer() {
      ImmutableDataContainer dataContainer = null;
      try {
         dataContainer = new ImmutableDataContainer(
               _extensionService,
               _dataService,
               _iconlabelExtensionPoint,
               _objTypesExtensionPoint);
      } catch (Exception e) {
         _logger.error("Exception while initializing icons provider state", e);
         // On failure the current container is left untouched.
         return;
      }

      // When two builds overlap, the container whose construction started later has the larger
      // nanoTime stamp and wins, even if it finishes first. An older build that finishes late is
      // discarded.
      synchronized (_dataContainerInitializeLock) {
         if (_dataContainer == null) {
            _dataContainer = dataContainer;
         } else if (dataContainer.getTimestamp() > _dataContainer.getTimestamp()) {
            _dataContainer = dataContainer;
         }
      }
   }

   /**
    * The type "*" registers this adapter as a provider of the two properties for every object
    * type.
    */
   private static TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      ti.type = "*";
      ti.properties = new String[] {
            PRIMARY_ICONID_PROPERTY_NAME,
            LABELIDS_PROPERTY_NAME
      };

      return new TypeInfo[] { ti };
   }

   /**
    * Keys the query results by the uid of their resource object, so each requested object can find
    * its own item. If two items share a uid, the later one wins.
    */
   private static Map<String, ResultItem> getResultItemsByObjIdMap(ResultItem[] resultItems) {
      Map<String, ResultItem> riByObjId = new HashMap<String, ResultItem>();
      for (ResultItem ri : resultItems) {
         String riObjUid = QueryUtil.getReferenceUid(ri.resourceObject);
         riByObjId.put(riObjUid, ri);
      }

      return riByObjId;
   }

   /**
    * Returns the first non-empty iconId in array order, or "" when there is none, including for an
    * empty array. Callers treat "" as "try the next group".
    */
   private static String getIconPropertyFromSpecs(IconLabelSpec[] specs) {
      for (int i = 0; i < specs.length; i++) {
         if (!StringUtil.isNullOrEmpty(specs[i].iconId)) {
            return specs[i].iconId;
         }
      }

      return "";
   }

   /**
    * Example: labelIds "a", null, "b" build ";a;b", and the leading delimiter is then stripped to
    * give "a;b". If no spec has a label, the result is "".
    */
   private static String getLabelsPropertyFromSpecs(IconLabelSpec[] specs) {
      StringBuilder labels = new StringBuilder();
      for (int i = 0; i < specs.length; i++) {
         if (!StringUtil.isNullOrEmpty(specs[i].labelId)) {
            labels.append(DELIMITER);
            labels.append(specs[i].labelId);
         }
      }
      String labelsString = labels.toString();
      // Remove the first delimiter ';' if there is any.
      if (labelsString.startsWith(DELIMITER)) {
         labelsString = labelsString.substring(DELIMITER.length());
      }

      return labelsString;
   }


   /**
    * Keeps the specs of the given type whose conditional properties and conditions all hold
    * against props. A type with no specs gives an empty array. When props is null, only specs that
    * have no conditional properties and no conditions survive, because every single check fails on
    * null props.
    */
   private static IconLabelSpec[] getSpecsSatisfyingProperties(
         Map<String, List<IconLabelSpec>> map, String type, Map<String, Object> props){

      List<IconLabelSpec> filteredSpecs = new ArrayList<>();
      List<IconLabelSpec> allSpecs = map.get(type);
      if (allSpecs == null) {
         return new IconLabelSpec[0];
      }
      for (IconLabelSpec spec : allSpecs) {
         //Check if all conditionalProperties of this icon/label spec are satisfied
         boolean areConditionalPropertiesSatisfied = propertiesSatisfyConditionalProperties(
               spec.conditionalProperties, props);

         //Check if all conditions of this icon/label spec are satisfied
            boolean areConditionsSatisfied = propertiesSatisfyConditions(spec.conditions, props);

         if (areConditionalPropertiesSatisfied && areConditionsSatisfied) {
            filteredSpecs.add(spec);
         }
      }

      return filteredSpecs.toArray(new IconLabelSpec[filteredSpecs.size()]);
   }


   /**
    * Check if the properties satisfy all the conditionalProperties of an iconLabelSpec.
    * @param conditionalProperties
    * @param props
    * @return
    */
   private static boolean propertiesSatisfyConditionalProperties (
         String[] conditionalProperties, Map<String, Object> props) {
      // Both a null array and an empty array pass.
      if (conditionalProperties != null) {
         for (int i = 0; i < conditionalProperties.length; i++) {
            if (!conditionalPropertySatisfied(conditionalProperties[i], props)) {
               return false;
            }
         }
      }
      //No conditionalProperties, or all of them are satisfied
      return true;
   }


    /**
     * Check a single conditionalProperty.
     * Boolean values are used as they are, String values are parsed with
     * Boolean.valueOf and any other non-null value counts as true.
     * A leading negation operator '!' inverts the result.
     * An empty property name or empty props return false.
     * @param conditionalProperty
     * @param props
     * @return
     */
   private static boolean conditionalPropertySatisfied (
         String conditionalProperty, Map<String, Object> props) {
      // This check runs before negation is applied, so even a negated name such as "!x" is false
      // when props is null or empty.
      if (StringUtil.isNullOrEmpty(conditionalProperty) ||
            props == null || props.size() == 0) {
         return false;
      }

      // Example: "!x" with props {x: "false"} looks up "x", parses it to false, and the negation
      // returns true. A name that is missing from props gives null, which counts as false, so "!x"
      // is then true.
      boolean isNegationOperation = conditionalProperty.charAt(0) == '!';
      Object realVal = props.get(
            removeNegationOperatorIfNeeded(conditionalProperty));
      boolean bRealVal = false;
      if (realVal instanceof Boolean) {
         bRealVal = (Boolean) realVal;
      } else if (realVal instanceof String) {
         String strVal = (String) realVal;
         // Boolean.valueOf gives true only for "true", ignoring case. Any other string, such as
         // "yes" or "1", is false.
         bRealVal = Boolean.valueOf(strVal);
      } else {
         if (realVal != null) {
            //It is a object here
            bRealVal = true;
         }
      }
      if (isNegationOperation) {
         return !bRealVal;
      }
      return bRealVal;
   }


   /**
    * A null array passes, the same as an empty one.
    */
   private static boolean propertiesSatisfyConditions(PropertyConstraint[] conditions, Map<String, Object> props) {
      if (conditions != null) {
         for (int i = 0; i < conditions.length; i++) {
            if (!conditionSatisfied(conditions[i], props)) {
               return false;
            }
         }
      }
      //No conditions, or all of them are satisfied
      return true;
   }

   /**
    * A null property value is not rejected here. It goes to compareValues, so EQUALS against a
    * null expected value is true, and NOT_EQUALS against a non-null expected value is true.
    * Comparators not handled below fall through to false.
    */
   private static boolean conditionSatisfied(
         PropertyConstraint condition, Map<String, Object> props) {
      if (condition.comparator == null ||
            StringUtil.isNullOrEmpty(condition.propertyName) ||
            props == null || props.size() == 0) {
         return false;
      }

      Object realVal = props.get(condition.propertyName);
      Object expectVal = condition.comparableValue;
      Comparator comparator = condition.comparator;
      // Example: Integer 5 against Integer 5 uses compareTo and gives 0, so the condition holds.
      // The string "Yes" against "yes" compares ignoring case, also giving 0.
      if (Comparator.EQUALS == comparator) {
         if (compareValues(realVal, expectVal) == 0) {
            return true;
         }

      } else if (Comparator.SMALLER == comparator) {
         // Values of different classes are compared as strings. Example: Integer 10 against String
         // "9" compares "10" with "9", which is negative because '1' sorts before '9', so SMALLER
         // holds.
         if (compareValues(realVal, expectVal) < 0) {
            return true;
         }

      } else if (Comparator.GREATER == comparator) {
         if (compareValues(realVal, expectVal) > 0) {
            return true;
         }
      } else if (Comparator.NOT_EQUALS == comparator) {
         if (compareValues(realVal, expectVal) != 0) {
            return true;
         }
      } else if (Comparator.CONTAINS == comparator) {
         // CONTAINS works only for String against String. It is a case-sensitive substring test,
         // so an empty expected string matches any string.
         if (realVal instanceof String && expectVal instanceof String) {
            String realStr = (String) realVal;
            String expectStr = (String) expectVal;
            if (realStr.indexOf(expectStr) >= 0) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Compare the real value and the expected value.
    * Non-null values of the same non-String Comparable class are compared with compareTo;
    * other non-null values are compared by their string forms, ignoring case.
    * @param realValue
    * @param expectedValue
    * @return 0 means both are equal or both are null
    *         -1 means only the real value is null
    *         1 means only the expected value is null
    *         otherwise the result of the comparison
    */
   private static int compareValues(Object realValue, Object expectedValue) {
      int compareResult = 0;
      // The same-class test means Long 5 against Integer 5 takes the string branch and compares
      // "5" with "5", giving 0. Strings always take the string branch, which ignores case.
      if (realValue instanceof Comparable && expectedValue instanceof Comparable
            && !(realValue instanceof String)
            && realValue.getClass() == expectedValue.getClass()) {
         @SuppressWarnings("unchecked")
         Comparable<Object> comparableObj = (Comparable<Object>) realValue;
         compareResult = comparableObj.compareTo(expectedValue);
      } else if (realValue != null && expectedValue != null) {
         // Other non-null values are compared by their string forms with case ignored. Equal
         // strings differing only in case count as EQUALS.
         compareResult = realValue.toString().compareToIgnoreCase(
               expectedValue.toString());
      } else {
         // Reached only when at least one value is null. A null real value sorts below any
         // expected value.
         if (realValue == expectedValue) {
            compareResult = 0;
         } else if (realValue == null) {
            compareResult = -1;
         } else {
            compareResult = 1;
         }
      }

      return compareResult;
   }

   /**
    * A later PropertyValue with the same name overwrites an earlier one. A null value is stored as
    * null and later reads the same as a missing key.
    */
   private static Map<String, Object> getPropertiesByPropertyNamesMap(PropertyValue[] props) {
      Map<String, Object> map = new HashMap<String, Object>();
      for (PropertyValue prop : props) {
         map.put(prop.propertyName, prop.value);
      }

      return map;
   }

   /**
    * Gives the package id of the plugin that owns the extension, or "" when that plugin has no
    * package reference. The result is compared against the per-type package map to decide primary
    * versus other specs.
    */
   private static String getPackageIdFromExtensionInfo(ExtensionInfo info,
         ExtensionService extensionService) throws Exception {
      IdVersionPair pluginRef  = info.getPluginRef();
      PluginInfo pInfo = extensionService.getPluginInfo(pluginRef);
      IdVersionPair packageRef = pInfo.getPackageRef();
      if (packageRef == null) {
         return "";
      }
      String packageId = packageRef.getId();
      return packageId;
   }

   /**
    * Returns null when either types tag is missing, and the caller then skips the extension.
    * Example: "<types><String>A</String><String>B</String></types>" is cut just before "</types>",
    * and the loop yields ["A", "B"]. The text between tags is taken verbatim, with no entity
    * decoding or trimming.
    */
   private static List<String> getTypesFromObjectTypeInfoXml(String xmlStr){
      int typesBeg = xmlStr.indexOf(BEG_TYPES_TOKEN);
      int typesEnd = xmlStr.indexOf(END_TYPES_TOKEN);
      if ((typesBeg == -1) || (typesEnd == -1)) {
         return null;
      }
      xmlStr = xmlStr.substring(typesBeg, typesEnd);
      List<String> types = new ArrayList<String>();
      int startIndex = 0;
      int tokenLength = BEG_STRING_TOKEN.length();
      while (startIndex < xmlStr.length()) {
         int stringBeg = xmlStr.indexOf(BEG_STRING_TOKEN, startIndex);
         int stringEnd =  xmlStr.indexOf(END_STRING_TOKEN, startIndex);
         if ((stringBeg == -1) || (stringEnd == -1)) {
            break;
         } else {
            //Skip the character '<'
            startIndex = stringEnd + 1;
            // Each search restarts just after the last closing tag, so the pairs are read left to
            // right without reusing earlier matches.
            String type = xmlStr.substring(stringBeg + tokenLength, stringEnd);
            types.add(type);
         }
      }

      return types;
   }

   /**
    * Gives the default bundle of the owning plugin. This bundle qualifies resource ids that name
    * only a key.
    */
   private static String getBundleNameFromExtensionInfo (ExtensionInfo info,
         ExtensionService extensionService) throws Exception {
      IdVersionPair pluginRef = info.getPluginRef();
      PluginInfo pInfo = extensionService.getPluginInfo(pluginRef);

      return pInfo.getDefaultBundle();
   }

   /**
    * Appends rather than replaces, so specs from several extensions for the same type add up in
    * the order the extensions are processed.
    */
   private static void addSpecsToSpecByObjectTypeMaps(
         Map<String, List<IconLabelSpec>> iconLabelSpecByObjectType,
         String objType,
         IconLabelSpec[] specs) {
      List<IconLabelSpec> value = iconLabelSpecByObjectType.get(objType);
      if (value == null) {
         value = new ArrayList<>();
         iconLabelSpecByObjectType.put(objType, value);
      }

      value.addAll(Arrays.asList(specs));
   }

    /**
     * Example: conditional property "!x" and a condition on "y" give {"x", "y"}, since the
     * negation mark is not part of the queried name. An empty result means the type needs no
     * data-service query.
     */
    private static Set<String> extractPropertyNames(
          List<IconLabelSpec> specs) {
       Set<String> props = new HashSet<String>();
       for (IconLabelSpec spec : specs) {
          if (spec.conditionalProperties != null) {
             for (String condProperty : spec.conditionalProperties) {
                props.add(removeNegationOperatorIfNeeded(condProperty));
             }
          }
          if (spec.conditions != null) {
             for (PropertyConstraint condit : spec.conditions) {
                props.add(condit.propertyName);
             }
          }
       }

       return props;
    }


   /**
    * Strips only one leading '!', so "!!x" becomes "!x". Null and empty input are returned
    * unchanged.
    */
   private static String removeNegationOperatorIfNeeded(String prop) {
      if(StringUtil.isNullOrEmpty(prop)) {
         return prop;
      }
      if (prop.charAt(0) == '!') {
         return prop.substring(1);
      }
      return prop;
   }


   /**
    * The bundle name will replace the {resource id} part to a fully qualified one,
    * The ObjectRepresentationSpec will be returned via the params directly, that is
    * returned info is the same instance as the param.
    * @param info
    * @param bundleName
    * @return
    */
   private static ObjectRepresentationSpec transformIconLabelIds(
         ObjectRepresentationSpec info, String bundleName) {
      // A null collection leaves the spec unchanged apart from the logged error. Otherwise the ids
      // in each IconLabelSpec are rewritten in place.
      if (info.specCollection == null) {
         _logger.error("Invalid null icon/label specCollection for objectType " + info.objectType
               + " in " + bundleName);
         return info;
      }
      for (IconLabelSpec spec : info.specCollection) {
         spec.iconId = getFullyQualifiedResouceId(spec.iconId, bundleName);
         spec.labelId = getFullyQualifiedResouceId(spec.labelId, bundleName);
      }

      return info;
   }

   /**
    * Only the text between the first '{' and the first '}' is kept, and anything outside the
    * braces is dropped. Examples with bundle "b": "#{icon}" gives "b:icon"; "#{x:icon}" gives
    * "x:icon" unchanged; "plain" has no braces and is returned as is. "{a:b:c}", or a one-part id
    * with a null bundle, is logged and returned without a prefix.
    */
   private static String getFullyQualifiedResouceId(
         String id, String bundleName) {
      if (StringUtil.isNullOrEmpty(id)) {
         return id;
      }
      int lftBraceIndex = id.indexOf("{");
      int rhtBraceIndex = id.indexOf("}");
      String newId = id;
      if (lftBraceIndex == -1 || rhtBraceIndex == -1) {
         //The resource id format is not correct
         return id;
      } else {
         newId = id.substring(lftBraceIndex + 1, rhtBraceIndex);
      }
      String[] tokens = newId.split(":");
      if (tokens.length == 2) {
         //If the resourceId is already a qualified one, then return it directly.
         return newId;
      }
      if (tokens.length == 1 && bundleName != null) {
         newId = bundleName + ":" + newId;
      } else {
         _logger.error("Invalid resource id expression: " + id);
      }

      return newId;
   }

  /**
    * Given an input object array, return a map that holds the objects themselves too.
    * The objects are in this map under the key that represents their type
    * @param objects
    * @return
    */
   private static Map<String, List<Object>> getSplitObjectsByType(Object[] objects) {
      // Groups objects by QueryUtil.getReferenceType. Objects of the same type keep their order
      // from the request.
      Map<String, List<Object>> objectsByType = new HashMap<String, List<Object>>();

      for (Object object : objects) {
         String key = QueryUtil.getReferenceType(object);
         List<Object> value = objectsByType.get(key);
         if (value == null) {
            value = new ArrayList<>();
            objectsByType.put(key, value);
         }
         value.add(object);
      }

      return objectsByType;
   }

   /**
    * Holds one fully built snapshot. All its maps are filled in the constructor and only read
    * afterwards, so once it is published through the volatile field, concurrent requests read it
    * without locking.
    */
   private static class ImmutableDataContainer {

      private final DataService _dataService;

      /**
       * Per type, the union of all property names that its specs' conditions read. Every type that
       * has specs gets an entry, which may be an empty set.
       */
      private final Map<String, Set<String>> _propertyNamesByObjectType =
            new HashMap<String, Set<String>>();


      /**
       * Primary specs come from extensions in the same plugin package as the extension that
       * declared the object type. All other specs, including those for types nobody declared, go
       * to the other map.
       */
      private final Map<String, List<IconLabelSpec>> _primarySpecsByObjectType =
            new HashMap<>();

      private final Map<String, List<IconLabelSpec>> _otherSpecsByObjectType =
            new HashMap<>();

      /**
       * Set when construction starts. It is only compared with other containers' stamps in the
       * same JVM, which is what nanoTime supports.
       */
      private final long _timestamp = System.nanoTime();


      /**
       * The order is required: package ids come first because spec classification needs them, and
       * property names come last because they are derived from both spec maps. Failures while
       * reading the object-type extensions abort the whole build, while failures in a single
       * icon/label extension are only logged.
       */
      ImmutableDataContainer(ExtensionService extensionService,
            DataService dataService,
            String iconlabelExp,
            String objTypesExp) throws Exception {
         _dataService = dataService;

         Map<String, String> packageIdByObjectType = initializePackageIdByObjectTypeMap(extensionService,
               objTypesExp);

         buildSpecsByObjectTypeMaps(extensionService,
               iconlabelExp,
               packageIdByObjectType,
               _primarySpecsByObjectType,
               _otherSpecsByObjectType);

         buildPropertyNamesByObjectTypeMap(
               _propertyNamesByObjectType,
               _otherSpecsByObjectType,
               _primarySpecsByObjectType);
      }


      List<ResultItem> getResultItems(
            String type, List<Object> objects, PropertySpec[] requestedProperties)
               throws Exception {
         List<ResultItem> items = new ArrayList<>();
         Set<String> propNames = _propertyNamesByObjectType.get(type);
         // Objects of a type that has no specs get no result item at all, not even an empty one.
         if (propNames == null) {
            // No property names available for the current type, returning empty.
            return items;
         }
         // With no conditions to evaluate there is no data-service call, and each object is
         // answered with null props.
         if (propNames.isEmpty()) {
            //The object has no conditional property
            for (Object obj : objects) {
               items.add(getResultItemWithRequestedProperties(obj, null, requestedProperties));
            }

            return items;
         }
         //Set the given type on the queried property spec
         QuerySpec query = QueryUtil.buildQuerySpec(
                 objects.toArray(), propNames.toArray(new String[0]));
         if (query.resourceSpec.propertySpecs != null) {
            query.resourceSpec.propertySpecs[0].type = type;
         }
         // Exceptions from the data service propagate to getProperties, which logs them and
         // records them for this type.
         ResultSet resultSet = QueryUtil.getData(_dataService, query);

         //Stash away our result items by the objectReference they refer to
         Map<String, ResultItem> riByObjId = getResultItemsByObjIdMap(resultSet.items);
         // Objects for which the query returned no item are left out, so the number of items can
         // be smaller than the number of objects.
         for (Object obj : objects) {
            ResultItem ri = riByObjId.get(QueryUtil.getReferenceUid(obj));
            Map<String, Object> props = null;
            if (ri != null) {
               props = getPropertiesByPropertyNamesMap(ri.properties);
               items.add(getResultItemWithRequestedProperties(obj, props, requestedProperties));
            }
         }

         return items;
      }



      long getTimestamp() {
         return _timestamp;
      }

      //The props can be null here as no conditionalProperties and conditions defined
      private ResultItem getResultItemWithRequestedProperties(
            Object objectRef,
            Map<String, Object> props,
            PropertySpec[] requestedProperties) {
         ResultItem resItem = new ResultItem();
         resItem.resourceObject = objectRef;

         // Both filtered arrays are computed once per object and reused for every requested
         // property name.
         IconLabelSpec[] primarySpecs = getSpecsSatisfyingProperties(
               _primarySpecsByObjectType, QueryUtil.getReferenceType(objectRef), props);
         IconLabelSpec[] otherSpecs = getSpecsSatisfyingProperties(
               _otherSpecsByObjectType, QueryUtil.getReferenceType(objectRef), props);
         List<PropertyValue> resultPropertyValues = new ArrayList<PropertyValue>();
         // Requested names other than the two provided ones leave val null and are skipped, so
         // they produce no value.
         for(PropertySpec propSpec : requestedProperties) {
            for (String propName : propSpec.propertyNames) {
               PropertyValue propValue = new PropertyValue();
               propValue.propertyName = propName;
               propValue.resourceObject = objectRef;
               String val = null;
               // The icon is the first non-empty icon among primary specs, else the first among
               // other specs, else "". An empty string is still returned as a value.
               if (propName.compareTo(PRIMARY_ICONID_PROPERTY_NAME) == 0) {
                  val = getIconPropertyFromSpecs(primarySpecs);
                  if (StringUtil.isNullOrEmpty(val)) {
                     val = getIconPropertyFromSpecs(otherSpecs);
                  }
               } else if (propName.compareTo(LABELIDS_PROPERTY_NAME) == 0) {
                  // Example: primary "p1;p2" and other "o1" give "p1;p2;o1". If either part is
                  // empty, the other part is used alone. If both are empty, "" is returned.
                  String primeLabels = getLabelsPropertyFromSpecs(primarySpecs);
                  String otherLabels = getLabelsPropertyFromSpecs(otherSpecs);
                  if (!StringUtil.isNullOrEmpty(primeLabels) &&
                        !StringUtil.isNullOrEmpty(otherLabels)) {
                     val = primeLabels + DELIMITER + otherLabels;
                  } else {
                     val = primeLabels + otherLabels;
                  }
               }
               if (val != null) {
                  propValue.value = val;
                  resultPropertyValues.add(propValue);
               }
            }
         }

         resItem.properties =
               resultPropertyValues.toArray(new PropertyValue[resultPropertyValues.size()]);

         return resItem;
      }

      /**
       * Maps each declared type to the package of the plugin that declared it. If several
       * extensions declare the same type, the last one processed wins. Exceptions from the
       * extension service propagate and abort the build.
       */
      private static Map<String, String> initializePackageIdByObjectTypeMap(
            ExtensionService extensionService,
            String objectTypesExtensionPoint) throws Exception {
         ExtensionInfo[] extInfos = extensionService.getExtensionInfos(
               objectTypesExtensionPoint);
         Map<String, String> packageIdByObjectType = new HashMap<String, String>();
         for (ExtensionInfo info : extInfos) {
            String packageId = getPackageIdFromExtensionInfo(info, extensionService);
            List<String> types = getTypesFromObjectTypeInfoXml(info.getObjectXmlStr());
            if (types == null) {
               _logger.warn("No types in extension: " + info.getId());
               continue;
            }
            for (String type : types) {
               if (!StringUtil.isNullOrEmpty(type)) {
                  packageIdByObjectType.put(type, packageId);
               } else {
                  _logger.warn("Empty type in extension: " + info.getId() +
                        ", in plugin-package: " + packageId);
               }
            }
         }

         return packageIdByObjectType;
      }

      /**
       * Parses each icon/label extension, qualifies its resource ids with the plugin's default
       * bundle, and files its specs as primary or other.
       */
      private static void buildSpecsByObjectTypeMaps(
            ExtensionService extensionService,
            String iconsLabelExtensionPoint,
            Map<String, String> packageIdByObjectType,
            Map<String, List<IconLabelSpec>> primarySpecsByObjectType,
            Map<String, List<IconLabelSpec>> otherSpecsByObjectType) throws Exception {

         ExtensionInfo[] extInfos = extensionService.getExtensionInfos(iconsLabelExtensionPoint);
         for (ExtensionInfo info : extInfos) {
            try {
               String objXML = info.getObjectXmlStr();
               Element xmlElement = XMLUtil.parseXml(objXML).getDocumentElement();
               ObjectRepresentationSpec spec =
                     IconsLabelsPropertyParser.createObjectFromXml(
                           xmlElement, ObjectRepresentationSpec.class);
               if (spec == null) {
                  _logger.warn("The object is null for the extension: " + info.getId());
                  continue;
               }
               //Transform all the {resource ids} to the fully qualified id.
               String bundleName = getBundleNameFromExtensionInfo(info, extensionService);
               spec = transformIconLabelIds(spec, bundleName);
               String packageId = getPackageIdFromExtensionInfo(info, extensionService);
               String objType = spec.objectType;
               // Example: if type T was declared by package P, specs for T from a plugin in P are
               // primary and specs from package Q are other. For an undeclared type the map lookup
               // gives null, so its specs are always other.
               if (packageId.equals(packageIdByObjectType.get(objType))) {
                  addSpecsToSpecByObjectTypeMaps(
                        primarySpecsByObjectType, objType, spec.specCollection);
               } else {
                  addSpecsToSpecByObjectTypeMaps(
                        otherSpecsByObjectType, objType, spec.specCollection);
               }
            } catch (Exception ex) {
               _logger.error("Error processing IconLabelSpec in extension "
                     + info.getId(), ex);
            }

         }


      }

      /**
       * The parameters are the container's own maps passed in. extractPropertyNames returns a new
       * set for each call, so merging the other specs' names into the set from the primary specs
       * changes no shared set.
       */
      private static void buildPropertyNamesByObjectTypeMap(
            Map<String, Set<String>> _propertyNamesByObjectType,
            Map<String, List<IconLabelSpec>> _otherSpecsByObjectType,
            Map<String, List<IconLabelSpec>> _primarySpecsByObjectType) {
         //Extract all the conditions properties from the extensions
         Map<String, Set<String>> tempPropertyNamesByType =
               new HashMap<String, Set<String>>();
         for (Entry<String, List<IconLabelSpec>> entry : _primarySpecsByObjectType.entrySet()) {
            String objType = entry.getKey();
            Set<String> value = extractPropertyNames(entry.getValue());
            tempPropertyNamesByType.put(objType, value);
         }
         for (Entry<String, List<IconLabelSpec>> entry : _otherSpecsByObjectType.entrySet()) {
            String objType = entry.getKey();
            Set<String> value = extractPropertyNames(entry.getValue());
            Set<String> existProps = tempPropertyNamesByType.get(objType);
            if (existProps == null) {
               tempPropertyNamesByType.put(objType, value);
            } else {
               existProps.addAll(value);
            }
         }

         //Fill _propertyNamesByObjectType
         for (Entry<String, Set<String>> entry :
               tempPropertyNamesByType.entrySet()) {
            String objType = entry.getKey();
            Set<String> value = entry.getValue();
            _propertyNamesByObjectType.put(objType, value);
         }

      }

   }

}
