/*
 * Supplies the primaryIconId and labelIds properties for objects by matching their properties
 * against icon/label specs read from plug-in extensions. An ImmutableDataContainer is built from
 * two extension points: one maps object types to the package that defines them, the other yields
 * specs, which are sorted into primary specs (same package as the type) and other specs.
 * getProperties groups the requested objects by type and asks the current container for result
 * items. For types with conditional specs the container queries the DataService for the needed
 * properties before evaluating conditions. initialize must run before queries are answered, and
 * handleEvent rebuilds the container whenever plug-in packages change.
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
 * Serves as both the property provider registered with the data service registry and the listener
 * that rebuilds the icon/label cache when plug-in packages change.
 */
public class IconsLabelsPropertyProviderAdapter implements PropertyProviderAdapter, ExtensionListener {

   private static final Log _logger = LogFactory.getLog(IconsLabelsPropertyProviderAdapter.class);

   /**
    * The two property names served; any other requested name produces no PropertyValue.
    */
   private static final String PRIMARY_ICONID_PROPERTY_NAME = "primaryIconId";

   private static final String LABELIDS_PROPERTY_NAME = "labelIds";

   /**
    * Separator between label ids in the labelIds value, for example "a;b".
    */
   private static final String DELIMITER = ";";

   /**
    * Plain-text markers searched for in the object type XML; no XML parsing is done for that
    * extension point.
    */
   private static final String BEG_TYPES_TOKEN = "<types>";

   private static final String END_TYPES_TOKEN ="</types>";

   private static final String BEG_STRING_TOKEN = "<String>";

   private static final String END_STRING_TOKEN = "</String>";

   private final DataServiceExtensionRegistry _registry;

   private final ExtensionService _extensionService;

   private final String _iconlabelExtensionPoint;

   private final String _objTypesExtensionPoint;

   private final DataService _dataService;

   // guards the replacement of the cached immutable data container
   private final Object _dataContainerInitializeLock = new Object();

   /**
    * Volatile so that a container replaced under the lock becomes visible to getProperties
    * threads, which read it without locking; it stays null until the first successful load.
    */
   private volatile ImmutableDataContainer _dataContainer;

   public IconsLabelsPropertyProviderAdapter(
      ExtensionService extensionService,
      DataService dataService,
      String iconlabelExtensionPoint,
      String objTypesExtensionPoint,
      DataServiceExtensionRegistry registry) {

      _registry = registry;
      _extensionService = extensionService;
      _dataService = dataService;
      _iconlabelExtensionPoint = iconlabelExtensionPoint;
      _objTypesExtensionPoint = objTypesExtensionPoint;
   }

   /**
    * Loads our data container.
    * Registers to the data service registry
    */
   public void initialize() {

      // Loading comes before registration so that requests arriving after registration find a
      // container, unless the load failed.
      loadDataContainer();
      // Registers for the single type "*" with the two icon/label property names.
      _registry.registerDataAdapter(
         this,
         getProvidedTypeInfos());
   }

   /**
    * @see ExtensionListener#handleEvent(PluginPackageEvent)
    */
   public void handleEvent(PluginPackageEvent event) throws Exception
   {
      // refresh the icon/label data container, since something has changed in
      // the plugin requiring a re-read.
      loadDataContainer();
   }

   /**
    * @see PropertyProviderAdapter#getProperties(PropertyRequestSpec)
    */
   public ResultSet getProperties(PropertyRequestSpec requestSpec) {

      ValidationUtil.paramsNotNull(requestSpec);

      Object[] inputObjects = requestSpec.objects;
      PropertySpec[] requestedPropertySpecs = requestSpec.properties;

      ResultSet results = new ResultSet();

      // Groups by reference type because each container lookup, and each data query it may issue,
      // works on objects of one type.
      Map<String, List<Object>> splitObjectsByType = getSplitObjectsByType(
         inputObjects);
      List<ResultItem> getPropertiesResult = new ArrayList<>();

      // Read the volatile field once so that the whole request uses one container even if
      // handleEvent swaps it meanwhile.
      ImmutableDataContainer localDataContainer = _dataContainer;
      if (localDataContainer == null) {
         // Icons adapter is not initialized.
         results.items = new ResultItem[0];
         results.error =
            new IllegalStateException("Icons adapter not initialized");
         return results;
      }

      // HashMap iteration gives no fixed order, so result items of different types may come back
      // in any order.
      for (Entry<String, List<Object>> nextEntry : splitObjectsByType.entrySet()) {

         // all of the objects have the same type in this collection
         String objectType = nextEntry.getKey();
         List<Object> typeSpecificObjects = nextEntry.getValue();

         // A failure for one type does not stop the others; items from successful types are still
         // returned, and if several types fail, results.error holds the last exception.
         try {

            getPropertiesResult.addAll(
               localDataContainer.getResultItems(
                  objectType,
                  typeSpecificObjects,
                  requestedPropertySpecs));
         } catch (Exception exc) {
            _logger.error(exc);
            results.error = exc;
            // continue to return error
         }
      }

      results.items = getPropertiesResult.toArray(
         new ResultItem[getPropertiesResult.size()]);
      return results;
   }

   /**
    * Builds a new consistent/immutable copy of _dataContainer,
    * which always contains the latest icon/label mapping information.
    */
   private void loadDataContainer() {

      // The container is built outside the lock because building reads extensions and can be slow;
      // only the swap is synchronized.
      ImmutableDataContainer newContainer = null;
      try {
         newContainer =
            new ImmutableDataContainer(
               _extensionService,
               _dataService,
               _iconlabelExtensionPoint,
               _objTypesExtensionPoint);
      } catch (Exception exc) {
         // On failure the current container is kept, or stays null so that getProperties reports
         // the adapter as not initialized.
         _logger.error(
            "Exception while initializing icons provider state",
            exc);
         return;
      }

      // The lock makes the null check, the timestamp comparison and the assignment one step, so
      // two concurrent loads cannot overwrite each other out of order.
      synchronized (_dataContainerInitializeLock) {
         if (_dataContainer == null) {
            // first access
            _dataContainer = newContainer;
            return;
         }

         // Timestamps come from System.nanoTime at construction, so a load that started later wins
         // even if it finishes first.
         if (newContainer.getTimestamp()
            > _dataContainer.getTimestamp()) {
            // the newly-built container contains fresher data
            _dataContainer = newContainer;
         }

      }

   }

   /**
    * @return Type info for the icon and label properties for all object
    * types.
    */
   private static TypeInfo[] getProvidedTypeInfos()
   {
      TypeInfo ti = new TypeInfo();
      ti.type = "*";

      ti.properties = new String[] {
         PRIMARY_ICONID_PROPERTY_NAME,
         LABELIDS_PROPERTY_NAME };

      return new TypeInfo[] { ti };
   }

   /**
    * Indexes query results by object uid so that each input object can find its own item; if two
    * items share a uid, the later one is kept.
    */
   private static Map<String, ResultItem> getResultItemsByObjIdMap(
      ResultItem[] resultItems) {
      Map<String, ResultItem> resultItemsByObjId = new HashMap<>();
      for (ResultItem resultItem : resultItems) {
         resultItemsByObjId.put(
            QueryUtil.getReferenceUid(resultItem.resourceObject),
            resultItem);
      }
      return resultItemsByObjId;
   }

   /**
    * Returns "" when no spec has an icon, which lets the caller fall back to the other specs.
    */
   private static String getIconPropertyFromSpecs(IconLabelSpec[] specs) {
      // Return the first non-empty iconId in the specs
      for (int i = 0; i < specs.length; i++) {
         if (!StringUtil.isNullOrEmpty(specs[i].iconId)) {
            return specs[i].iconId;
         }
      }
      return "";
   }

   /**
    * Example: label ids "a", empty and "b" build ";a;b"; the leading ";" is then stripped, giving
    * "a;b". With no labels the builder is empty, the two-character guard yields "", and "" is
    * returned.
    */
   private static String getLabelsPropertyFromSpecs(IconLabelSpec[] specs) {
      // Concatenate the labelIds in the specs
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < specs.length; i++) {
         if (!StringUtil.isNullOrEmpty(specs[i].labelId)) {
            builder.append(DELIMITER);
            builder.append(specs[i].labelId);
         }
      }
      String labels = builder.toString();
      String leadDelim = builder.substring(0,
         Math.min(DELIMITER.length(), builder.length()));
      if (DELIMITER.equals(leadDelim)) {
         labels = labels.substring(DELIMITER.length());
      }
      return labels;
   }

   /**
    * Selects the specs of one type whose conditionalProperties and conditions both hold; an
    * unknown type yields an empty array. With a null property map, specs without any condition
    * still pass, while specs with any condition fail.
    */
   private static IconLabelSpec[] getSpecsSatisfyingProperties(
      Map<String, List<IconLabelSpec>> specsByObjectType, 
         String objectType, Map<String, Object> conditionProperties) {
      List<IconLabelSpec> specs = new ArrayList<>();
      List<IconLabelSpec> allSpecs = specsByObjectType.get(objectType);
      if (allSpecs == null) {
         return new IconLabelSpec[0];
      }
      for (IconLabelSpec spec : allSpecs) {
         boolean activeIcon = propertiesSatisfyConditionalProperties(
            spec.conditionalProperties, conditionProperties);
         boolean activeLabel = propertiesSatisfyConditions(
            spec.conditions, conditionProperties);
         if (activeIcon && activeLabel) {
            specs.add(spec);
         }
      }
      return specs.toArray(new IconLabelSpec[specs.size()]);
   }

   /**
    * A null array of names means no constraint, so it returns true; otherwise every name must be
    * satisfied.
    */
   private static boolean propertiesSatisfyConditionalProperties(
      String[] conditionalPropertyNames, Map<String, Object> conditionProperties) {
      if (conditionalPropertyNames != null) {
         for (int i = 0; i < conditionalPropertyNames.length; i++) {
            if (!conditionalPropertySatisfied(conditionalPropertyNames[i],
               conditionProperties)) {
               return  false;
            }
         }
      }
      return true;
   }

   /**
    * Example: for "!isTemplate" with isTemplate=Boolean.TRUE the value gives true and the negation
    * turns it into false. A missing name gives null, so false, and "!x" then becomes true.
    */
   private static boolean conditionalPropertySatisfied(
      String propertyName, Map<String, Object> conditionProperties) {
      boolean result = false;
      // This early return comes before the negation, so with a null or empty map even a negated
      // name like "!x" fails.
      if ((StringUtil.isNullOrEmpty(propertyName)) ||
         (conditionProperties == null ) ||
         (conditionProperties.size() == 0 )) {
         return result;
      }
      boolean hasNegationOperator = (propertyName.charAt(0) == '!');
      String name = removeNegationOperatorIfNeeded(propertyName);
      Object propValue = conditionProperties.get(name);
      // Values are read as Booleans; a String is parsed case-insensitively, so "TRUE" counts as
      // true and "yes" counts as false.
      if (propValue instanceof Boolean) {
         result = (boolean) propValue;
      } else if (propValue instanceof String) {
         result = Boolean.valueOf((String)propValue);
      } else if (propValue != null) {
         // the object of an unexpected
         // instance type is nevertheless not null;
         result = true;
      }
      if (hasNegationOperator) {
         // the effective result is the opposite
         result = !result;
      }

      return result;
   }

   /**
    * Like the conditional property check: a null array passes, and otherwise every constraint must
    * hold.
    */
   private static boolean propertiesSatisfyConditions(PropertyConstraint[] conditions,
      Map<String, Object> conditionProperties) {
      if (conditions != null) {
         for (int i = 0; i < conditions.length; i++) {
            if (!conditionSatisfied(conditions[i], conditionProperties)) {
               return  false;
            }
         }
      }
      return true;
   }

   /**
    * Evaluates one PropertyConstraint against the fetched properties through compareValues; an
    * unrecognized comparator yields false.
    */
   private static boolean conditionSatisfied(PropertyConstraint condition,
      Map<String, Object> conditionProperties) {
      // A constraint without a comparator or property name, or with no fetched properties, never
      // matches, whatever its comparator.
      if ((condition.comparator == null) ||
         (StringUtil.isNullOrEmpty(condition.propertyName)) ||
         (conditionProperties == null ) ||
         (conditionProperties.size() == 0) ) {
         return false;
      }

      // A property missing from the map reads as null, so EQUALS against a null comparableValue
      // matches.
      Object value = conditionProperties.get(condition.propertyName);
      Object compareTo = condition.comparableValue;

      Comparator comparator = condition.comparator;
      if (Comparator.EQUALS == comparator) {

         if (0 == compareValues(value, compareTo)) {
            return true;
         }
      } else if (Comparator.SMALLER == comparator) {

         if (0 > compareValues(value, compareTo)) {
            return true;
         }
      } else if (Comparator.GREATER == comparator) {

         if (0 < compareValues(value, compareTo)) {
            return true;
         }
      } else if (Comparator.NOT_EQUALS == comparator) {

         if (0 != compareValues(value, compareTo)) {
            return true;
         }
      } else if (Comparator.CONTAINS == comparator) {

         // CONTAINS only applies when both sides are Strings, and the match is a case-sensitive
         // substring test.
         if ((value instanceof String)
            && (compareTo instanceof String)) {

            if (0 <= ((String)value).indexOf((String)compareTo)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Orders two values for conditionSatisfied. Same-class Comparables use compareTo; otherwise,
    * for two non-null values, the strings are compared ignoring case. Example: Integer 2 against
    * String "10" compares "2" with "10", which is positive, so SMALLER fails.
    */
   @SuppressWarnings("unchecked")
   private static int compareValues(Object value1, Object value2) {

      int result = 0;
      if (value1 instanceof Comparable<?>
         && value2 instanceof Comparable<?>
         && value1.getClass() == value2.getClass()) {

          result = ((Comparable<Object>)value1).compareTo(value2);
      } else if ((value1 != null) && (value2 != null)) {
         result = (value1.toString()).compareToIgnoreCase(value2.toString());
      } else if ((value1 == null) && (value2 == null)) {
         result = 0;
      } else if (value1 == null) {
         result = -1;
      } else { // (value2 == null)
         result = 1;
      }

      return result;
   }

   /**
    * Turns the fetched PropertyValues into a name-to-value lookup; for a repeated name, the last
    * value is kept.
    */
   private static Map<String, Object> getPropertiesByPropertyNamesMap(PropertyValue[] properties) {
      Map<String, Object> propertiesByPropertyName = new HashMap<>();
      for (PropertyValue property : properties) {
         propertiesByPropertyName.put(property.propertyName, property.value);
      }
      return propertiesByPropertyName;
   }

   /**
    * Returns "" when the plug-in has no package reference, and that never equals a defining
    * package id.
    */
   private static String getPackageIdFromExtensionInfo(ExtensionInfo info,
      ExtensionService extensionService) throws Exception {
      IdVersionPair pair =
         extensionService.getPluginInfo(info.getPluginRef()).getPackageRef();
      if (pair == null) {
         return "";
      }
      return pair.getId();
   }

   /**
    * Parse the object type XML document snippet and return a list of parsed out <String> elements
    * @param objectDefinitionXml the XML document containing the object type definition
    * @return list of object types to be associated with the iconLabelSpecs
    */
   private static List<String> getTypesFromObjectTypeInfoXml(String objectDefinitionXml) {

      // The indexes are plain text searches, so the types section is the text from the first
      // "<types>" up to the first "</types>"; a null return makes the caller skip this extension.
      int startTypesTokenIndex = objectDefinitionXml.indexOf(BEG_TYPES_TOKEN);
      int endTypesTokenIndex = objectDefinitionXml.indexOf(END_TYPES_TOKEN);

      if (startTypesTokenIndex == -1 || endTypesTokenIndex == -1) {
         //no opening <types> or closing tag; nothing else to do; the snippet must have the form of:
         //<objectTypes><types><String>...</String><String>...</String></types></objectTypes>
         return null;
      }

      //get the substring inside the <types></types> tags
      String typesValue = objectDefinitionXml.substring(startTypesTokenIndex, endTypesTokenIndex);
      // Each pass takes the text between the next "<String>" and "</String>", then resumes after
      // that end tag. Example: "<String>A</String><String>B</String>" gives [A, B].
      List<String> objectTypesList = new ArrayList<>();
      int strTokenLen = BEG_STRING_TOKEN.length();
      int startPos = 0;
      while (startPos < typesValue.length()) {
         int strBegIndex = typesValue.indexOf(BEG_STRING_TOKEN, startPos);
         int strEndIndex = typesValue.indexOf(END_STRING_TOKEN, startPos);
         if (strBegIndex == -1 || strEndIndex == -1) {
            //done - all tokens have been fetched;
            break;
         }
         startPos = strEndIndex + 1;
         String type = typesValue.substring(strBegIndex + strTokenLen, strEndIndex);
         objectTypesList.add(type);
      }
      return objectTypesList;
   }

   /**
    * The plug-in's default bundle is used to qualify icon and label ids that name no bundle.
    */
   private static String getBundleNameFromExtensionInfo(ExtensionInfo info,
      ExtensionService extensionService) throws Exception {
      return extensionService.getPluginInfo(info.getPluginRef()).getDefaultBundle();
   }

   /**
    * Appends to any list already held for the type, so specs from several extensions for one type
    * accumulate.
    */
   private static void addSpecsToSpecByObjectTypeMaps(Map<String, List<IconLabelSpec>> specsByObjectType,
      String objectType, IconLabelSpec[] specs) {

      List<IconLabelSpec> specList = specsByObjectType.get(objectType);

      if (specList == null) {
         specList = new ArrayList<>();
         specsByObjectType.put(objectType, specList);
      }

      specList.addAll(Arrays.asList(specs));
   }

   /**
    * Collects every property name that the specs of one type test, which becomes the property list
    * of the data query for that type.
    */
   private static Set<String> extractPropertyNames(
      List<IconLabelSpec> iconLabelSpecs) {
      Set<String> retValue = new HashSet<>();

      for (IconLabelSpec spec : iconLabelSpecs) {
         if (spec.conditionalProperties != null) {
            for (String conditionalPropertyName : spec.conditionalProperties) {
               // Strip '!' so the query fetches the real property name.
               retValue.add(removeNegationOperatorIfNeeded(conditionalPropertyName));
            }
         }
         if (spec.conditions != null) {
            for (PropertyConstraint propertyConstraint : spec.conditions) {
               // Constraint names are added as they are; only conditional property names carry the
               // '!' prefix.
               retValue.add(propertyConstraint.propertyName);
            }
         }
      }
      return retValue;
   }

   /**
    * Strips a single leading '!'; null or empty input is returned unchanged.
    */
   private static String removeNegationOperatorIfNeeded(String propertyName) {
      if (StringUtil.isNullOrEmpty(propertyName)) {
         return propertyName;
      }
      if (propertyName.charAt(0) == '!') {
         return propertyName.substring(1);
      }
      return propertyName;
   }

   /**
    * Rewrites the ids in place on the parsed specs and returns the same object.
    */
   private static ObjectRepresentationSpec transformIconLabelIds(
      ObjectRepresentationSpec objectRep, String pluginBundleName) {
      if (objectRep.specCollection == null) {
         _logger.error("Invalid null icon/label specCollection for objectType "
            + objectRep.objectType + " in " + pluginBundleName);
         return objectRep;
      }
      for (IconLabelSpec iconLabelSpec : objectRep.specCollection) {
         iconLabelSpec.iconId = getFullyQualifiedResouceId(
            iconLabelSpec.iconId, pluginBundleName);
         iconLabelSpec.labelId = getFullyQualifiedResouceId(
            iconLabelSpec.labelId, pluginBundleName);
      }
      return objectRep;
   }

   /**
    * The Icon/Label adapter currently processes only extension descriptions
    * of format <iconId>{bundleName:iconId}</iconId> or
    * <iconId>{iconId}</iconId>.
    */
   private static String getFullyQualifiedResouceId(String resourceId,
      String pluginBundleName) {

      // Example with bundle "b": "{icon}" becomes "b:icon", "{x:icon}" becomes "x:icon", and
      // "icon" has no braces, so it stays as it is.
      if (StringUtil.isNullOrEmpty(resourceId)) {
         return resourceId;
      }

      int leftCurlyBraceIndex = resourceId.indexOf("{");
      int rightCurlyBraceIndex = resourceId.indexOf("}");

      if (leftCurlyBraceIndex == -1 || rightCurlyBraceIndex == -1) {
         // neither the grammar <><:> nor <> has been
         // identified; return the original resource id;
         return resourceId;
      }

      // begin processing grammar expressions of the form <{bundleName:resid}>
      // or <{resid}>
      String qualifiedResId = resourceId.substring(leftCurlyBraceIndex + 1,
         rightCurlyBraceIndex);
      // The inner text is split on ':'; more than one colon, for example "a:b:c", gives three
      // tokens and falls to the error branch.
      String[] tokens = qualifiedResId.split(":");
      if (tokens.length == 2) {

         // the form <{bundleName:resid}>
         // nothing else to do.
         return qualifiedResId;
      } else if (tokens.length == 1 && pluginBundleName != null) {
         // case <{resourceId}>: convert to <{pluginBundleName:resourceId}>
         qualifiedResId = pluginBundleName + ":" + qualifiedResId;
      } else {
         // The error branch is also reached when a bare id has no bundle name; in both cases the
         // unqualified inner text is returned.
         _logger.error("Invalid resource id expression: " + resourceId);
      }

      return qualifiedResId;
   }

   /**
    * Buckets the input objects by QueryUtil.getReferenceType while keeping their input order
    * within each bucket.
    */
   private static Map<String, List<Object>> getSplitObjectsByType(
      Object[] inputObjects) {

      Map<String, List<Object>> result = new HashMap<>();

      for (Object obj : inputObjects) {

         String key = QueryUtil.getReferenceType(obj);
         List<Object> objectsForType = result.get(key);
         if (objectsForType == null) {
            objectsForType = new ArrayList<>();
            result.put(key, objectsForType);
         }

         objectsForType.add(obj);
      }

      return result;
   }

   /**
    * Maintains only immutable state; this is used indirectly, via a volatile
    * variable to safely publish its contents to other threads - because all
    * of the state field are either immutable or unshared, we can avoid
    * synchronization in the get* methods.
    */
   private static class ImmutableDataContainer {

      /**
       * Used by getResultItems to fetch the properties that spec conditions test.
       */
      private final DataService _dataService;

      /**
       * Per object type, the property names to fetch; an empty set means no spec of that type has
       * conditions, and an absent type means no specs at all.
       */
      private final Map<String, Set<String>> _propertyNamesByObjectType = new HashMap<>();

      /** specs coming from the plug-in package that defines the object type */
      private final Map<String, List<IconLabelSpec>> _primarySpecsByObjectType =  new HashMap<>();

      /**
       * Specs contributed by packages other than the one defining the object type, used after the
       * primary specs for icons and appended after them for labels.
       */
      private final Map<String, List<IconLabelSpec>> _otherSpecsByObjectType =  new HashMap<>();

      /**
       * Compared by loadDataContainer to keep only the most recently started build.
       */
      private final long _timestamp;

      ImmutableDataContainer(
         ExtensionService extensionService,
         DataService dataService,
         String iconlabelExtensionPoint,
         String objTypesExtensionPoint) throws Exception {

         // Taken before any extension is read, so it orders builds by start time.
         _timestamp = System.nanoTime();
         _dataService = dataService;

         // The type-to-package map must exist before the specs are built, since it decides whether
         // each spec is primary or other.
         Map<String, String> packageIdByObjectType =
            initializePackageIdByObjectTypeMap(extensionService, objTypesExtensionPoint);

         buildSpecsByObjectTypeMaps(
            extensionService,
            iconlabelExtensionPoint,
            packageIdByObjectType,
            _primarySpecsByObjectType,
            _otherSpecsByObjectType);

         // Runs after both spec maps are filled; a type present in both ends up with the union of
         // their property names.
         buildPropertyNamesByObjectTypeMap(
            _propertyNamesByObjectType,
            _otherSpecsByObjectType,
            _primarySpecsByObjectType);
      }

      long getTimestamp() {
         return _timestamp;
      }

      /**
       * Returns one ResultItem per input object of the given type, or an empty list when the type
       * has no specs.
       */
      List<ResultItem> getResultItems(
         String objectType,
         List<Object> objectWithSameType,
         PropertySpec[] requestedPropertySpecs) throws Exception {

         List<ResultItem> getPropertiesResult = new ArrayList<>();

         Set<String> conditionalPropertiesSet =
            _propertyNamesByObjectType.get(objectType);

         if (conditionalPropertiesSet == null) {
            // This is possible only if there is no info spec for the given objectType;
            // in this case an empty list is returned
            return getPropertiesResult;
         }

         // With no conditions to test, the query is skipped and the specs are matched against a
         // null property map.
         if (conditionalPropertiesSet.isEmpty() ) {
            // no conditional properties
            for (Object obj: objectWithSameType) {
               getPropertiesResult.add(
                  getResultItemWithRequestedProperties(
                     obj,
                     null,
                     requestedPropertySpecs));
            }
            return getPropertiesResult;
         }

         // Create the querySpec with the conditional properties
         QuerySpec qSpec = QueryUtil.buildQuerySpec(objectWithSameType.toArray(),
            conditionalPropertiesSet.toArray(new String[0]));

         // Set the type in the PropertySpec as well, so it delegates correctly
         if (qSpec.resourceSpec.propertySpecs != null) {
            // The query spec is built by QueryUtil; here its first property spec is tied to this
            // object type.
            qSpec.resourceSpec.propertySpecs[0].type = objectType;
         }

         // get the result of the query, and transform the result set
         // in a data container to be exposed to the caller of getProperties:
         ResultSet queryResult = QueryUtil.getData(_dataService, qSpec);
         // Objects whose uid has no item in the query result are left out of the returned list.
         Map<String, ResultItem> resultItemsByObjId = getResultItemsByObjIdMap(queryResult.items);

         for (Object obj : objectWithSameType) {
            Map<String, Object> conditionalProperties = null;
            ResultItem item = resultItemsByObjId.get(QueryUtil.getReferenceUid(obj));

            if (item != null) {
               conditionalProperties =  getPropertiesByPropertyNamesMap(item.properties);

               getPropertiesResult.add(
                  getResultItemWithRequestedProperties(
                     obj,
                     conditionalProperties,
                     requestedPropertySpecs));
            }
         }
         return getPropertiesResult;
      }

      /**
       * Gets specs satisfying properties for primaryIconId and labelIds
       * put them in the returned ResultItem
       */
      private ResultItem getResultItemWithRequestedProperties(Object obj,
         Map<String, Object> conditionalProperties,
         PropertySpec[] requestedPropertySpecs) {
         // Builds the answer for one object by selecting its matching primary and other specs
         // once, then filling each requested property name from them.
         ResultItem resultItem = new ResultItem();
         resultItem.resourceObject = obj;

         IconLabelSpec[] primaryIconSpecs = getSpecsSatisfyingProperties(
            _primarySpecsByObjectType, QueryUtil.getReferenceType(obj),
            conditionalProperties);

         IconLabelSpec[] otherIconSpecs = getSpecsSatisfyingProperties(
            _otherSpecsByObjectType, QueryUtil.getReferenceType(obj),
            conditionalProperties);

         List<PropertyValue> getPropertiesResult = new ArrayList<>();
         for (PropertySpec ps : requestedPropertySpecs) {
            for (String propName : ps.propertyNames) {
               PropertyValue pv =  new PropertyValue();
               pv.propertyName = propName;
               pv.resourceObject = obj;
               String propVal = null;

               // The icon is the first non-empty icon among the primary specs, and otherwise the
               // first among the other specs, so a primary icon always wins.
               if (propName.compareTo(PRIMARY_ICONID_PROPERTY_NAME) == 0) {
                  // Process the icons that are returned.
                  propVal = getIconPropertyFromSpecs(primaryIconSpecs);
                  if (StringUtil.isNullOrEmpty(propVal)) {
                     // Primary spec didn't have an icon. Use the first non-empty icon
                     // in other specs.
                     propVal = getIconPropertyFromSpecs(otherIconSpecs);
                  }
               } else if (propName.compareTo(LABELIDS_PROPERTY_NAME) == 0) {
                  // Process the labels that are returned.
                  // Add all the found labelIds from all specs
                  String propValPrimary = getLabelsPropertyFromSpecs(primaryIconSpecs);
                  String propValOther = getLabelsPropertyFromSpecs(otherIconSpecs);
                  // Example: primary "a" and other "b;c" give "a;b;c". When one side is empty,
                  // plain concatenation avoids a stray ";".
                  if (!StringUtil.isNullOrEmpty(propValPrimary) &&
                     !StringUtil.isNullOrEmpty(propValOther)) {
                     propVal = propValPrimary + DELIMITER + propValOther;
                  } else {
                     // one or both are empty
                     propVal = propValPrimary + propValOther;
                  }
               }

               // Names other than the two served ones leave propVal null and are not reported.
               if (propVal != null) {
                  pv.value = propVal;
                  getPropertiesResult.add(pv);
               }
            }
         }

         resultItem.properties = getPropertiesResult.toArray(
            new PropertyValue[getPropertiesResult.size()]);

         return resultItem;
      }

      /**
       * Maps each object type to the id of the plug-in package that defines it.
       */
      private static Map<String, String> initializePackageIdByObjectTypeMap(
         ExtensionService extensionService,
         String objTypesExtensionPoint) throws Exception {
         // Builds the lookup that decides which package owns each object type.
         ExtensionInfo[] objectTypeExtensionInfos =
            extensionService.getExtensionInfos(objTypesExtensionPoint);

         Map<String, String> retValue =  new HashMap<>();
         for (ExtensionInfo info : objectTypeExtensionInfos) {
            String packageId = getPackageIdFromExtensionInfo(info, extensionService);
            List<String> types = getTypesFromObjectTypeInfoXml(info.getObjectXmlStr());
            if (types == null) {
               continue;
            }
            for (String type : types) {
               if (!StringUtil.isNullOrEmpty(type)) {
                  // If several extensions declare the same type, the one read last decides its
                  // package.
                  retValue.put(type, packageId);
               } else {
                  _logger.warn("Empty type in extension: " + info.getId() +
                     ", in plugin-package: " + packageId);
               }
            }
         }

         return retValue;
      }

      /**
       * Parses each icon/label extension, qualifies its ids with the plug-in bundle name, and
       * files its specs as primary or other by comparing package ids.
       */
      private static void buildSpecsByObjectTypeMaps(ExtensionService extensionService,
         String iconlabelExtensionPoint,
         Map<String, String> packageIdByObjectType,
         Map<String, List<IconLabelSpec>> primarySpecsByObjectType,
         Map<String, List<IconLabelSpec>> otherSpecsByObjectType)
            throws Exception {
         ExtensionInfo[] infos =
            extensionService.getExtensionInfos(iconlabelExtensionPoint);

         // Each extension is handled in its own try block, so one malformed extension is logged
         // and skipped while the rest still load.
         for ( ExtensionInfo info : infos) {
            try {
               Element xml = XMLUtil.parseXml(info.getObjectXmlStr()).getDocumentElement();
               ObjectRepresentationSpec objectRep =
                  IconsLabelsPropertyParser.createObjectFromXml(
                     xml, ObjectRepresentationSpec.class);
               if (objectRep == null) {
                  _logger.warn("The object is null for the extension: "
                     + info.getId());
               } else {
                  String pluginBundleName = getBundleNameFromExtensionInfo(
                     info, extensionService);

                  // Ids must be qualified before filing because
                  // getResultItemWithRequestedProperties returns them as they are stored.
                  objectRep = transformIconLabelIds(objectRep, pluginBundleName);

                  String packageId = getPackageIdFromExtensionInfo(
                     info, extensionService);

                  String objType = objectRep.objectType;
                  String primaryExtensionPackageId =
                     packageIdByObjectType.get(objType);
                  // A type no extension declared maps to null, so its specs always go to the other
                  // map.
                  if (packageId.equals(primaryExtensionPackageId)) {
                     addSpecsToSpecByObjectTypeMaps(primarySpecsByObjectType, objType,
                        objectRep.specCollection);
                  } else {
                     addSpecsToSpecByObjectTypeMaps(otherSpecsByObjectType, objType,
                        objectRep.specCollection);
                  }
               }
            } catch (Exception exc) {
               _logger.error("Error processing IconLabelSpec in extension " +
                  info.getId(), exc);
            }
         }
      }

      private static void buildPropertyNamesByObjectTypeMap(
         Map<String, Set<String>> propertyNamesByObjectType,
         Map<String, List<IconLabelSpec>> primarySpecsByObjectType,
         Map<String, List<IconLabelSpec>> otherSpecsByObjectType) {
         // Built in a local map and copied into the field's map at the end.
         Map<String, Set<String>> retValue = new HashMap<>();
         for (Entry<String, List<IconLabelSpec>> entry :
            otherSpecsByObjectType.entrySet()) {
            retValue.put(entry.getKey(), extractPropertyNames(entry.getValue()));
         }

         for (Entry<String, List<IconLabelSpec>> entry :
            primarySpecsByObjectType.entrySet()) {
            String objectType = entry.getKey();
            Set<String> propNames = extractPropertyNames(entry.getValue());

            Set<String> allPropNames = retValue.get(objectType);
            // The first loop did not cover this type, so its set is stored as it is; otherwise the
            // names are merged into the set already stored.
            if (allPropNames == null) {
               // implies that there are no info specs for the given objectType
               retValue.put(objectType, propNames);
            } else {
               // merge with the names already collected for this type
               allPropNames.addAll(propNames);
            }
         }

         // Copies the finished sets into the final map that the container owns.
         for (Map.Entry<String, Set<String>> entry : retValue.entrySet()) {
            propertyNamesByObjectType.put(entry.getKey(), entry.getValue());
         }
      }
   }
}
