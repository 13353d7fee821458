/*
 * Answers related-item queries for a resource object using relation specs gathered from three
 * extension points, and reloads those specs whenever a plugin package event arrives. The
 * constructor and handleEvent call loadSpecs, which rebuilds every lookup table under the write
 * lock. Each public query takes the read lock, picks the relation specs that apply to the object's
 * type, condition properties and view, and turns them into one QuerySpec per spec. The specs are
 * sent to the DataService in a single RequestSpec. Results come back as result sets in the same
 * order as the specs, and callers rely on that order to pair each ResultSet with its RelationSpec.
 */
package com.vmware.vise.mvc.relateditems;

import com.google.common.base.Optional;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.SortType;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.extensionfw.ExtensionListener;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageEvent;
import com.vmware.vise.mvc.lists.util.ListUtil;
import com.vmware.vise.mvc.model.ComponentSpec;
import com.vmware.vise.mvc.relateditems.model.ObjectRelationSetSpec;
import com.vmware.vise.mvc.relateditems.model.ObjectSimpleRelationSetSpec;
import com.vmware.vise.mvc.relateditems.model.RelatedItemSummary;
import com.vmware.vise.mvc.relateditems.model.RelationSpec;
import com.vmware.vise.mvc.relateditems.model.SimpleRelatedItemResult;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Implementation of {@link RelatedItemsManager} backed by the related items
 * extension point specs.
 */
public class RelatedItemsManagerImpl implements ExtensionListener,
                                                RelatedItemsManager {

   private static final Log _logger = LogFactory.getLog(RelatedItemsManagerImpl.class);
   private static final String RELATED_ITEMS_EXT_POINT = "vise.relateditems.specs";
   private static final String SIMPLE_RELATED_ITEMS_EXT_POINT = "vsphere.relatedobjects.summary.specs";
   private static final String LIST_EXT_POINT = "vise.inventory.lists";

   /**
    * Condition key under which specs whose ObjectRelationSetSpec has no conditionalProperty are
    * filed.
    */
   private static final String NO_CONDITION_KEY = "noCondition";
   /**
    * Map key under which transformRelationDataToMap stores each item's uid.
    */
   private static final String OBJECT_ID = "id";

   /**
    * Nested lookup with the resource type as the outer key. Under it the key is the condition
    * string exactly as declared, including any leading '!', or NO_CONDITION_KEY. The innermost key
    * is the trimmed relationsViewId, which maps to the RelationSpecs with a non-blank id, in
    * extension order.
    */
   @GuardedBy("_readWriteLock")
   private final Map<String, Map<String, Map<String, List<RelationSpec>>>> _relationSpecsByViewByConditionByType;
   /**
    * component specs by listViewId
    */
   @GuardedBy("_readWriteLock")
   private final Map<String, ComponentSpec> _listComponentSpecById;
   /**
    * SimpleRelationSpec by type
    */
   @GuardedBy("_readWriteLock")
   private final Map<String, List<RelationSpec>> _simpleRelationSpecsByType;

   /**
    * Queries share the read lock, so they can run together. loadSpecs takes the write lock, so no
    * query sees the tables while they are cleared and refilled.
    */
   private final ReadWriteLock _readWriteLock = new ReentrantReadWriteLock();
   private final Lock _readLock = _readWriteLock.readLock();
   private final Lock _writeLock = _readWriteLock.writeLock();

   private final ExtensionService _extensionService;
   private final ObjectReferenceService _objRefService;
   private final DataService _dataService;

   /**
    * Every ObjectRelationSetSpec from the related items extension point, including ones rejected
    * by validateRelationSpecs. findOrss and getConstraintByRelationId scan this list directly.
    */
   private final List<ObjectRelationSetSpec> _objectRelationSetSpecs;
   private final QueryExecutor _queryExecutor;

   @Autowired
   public RelatedItemsManagerImpl(ExtensionService extensionService,
         @Qualifier("objectReferenceService") ObjectReferenceService objRefService,
         DataService dataService,
         QueryExecutor queryExecutor)
         throws Exception {
      _extensionService = extensionService;
      _objRefService = objRefService;
      _dataService = dataService;
      _queryExecutor = queryExecutor;

      _relationSpecsByViewByConditionByType = new HashMap<String, Map<String, Map<String, List<RelationSpec>>>>();
      _listComponentSpecById = new HashMap<String, ComponentSpec>();
      _simpleRelationSpecsByType = new HashMap<String, List<RelationSpec>>();
      _objectRelationSetSpecs = new ArrayList<ObjectRelationSetSpec>();

      // Specs are loaded at construction only when the related items extension point is
      // registered; otherwise the tables stay empty until the first plugin package event.
      if (_extensionService.getExtensionPointInfo(RELATED_ITEMS_EXT_POINT) != null) {
         loadSpecs();
      }
   }

   @Override
   public void handleEvent(PluginPackageEvent event) throws Exception {
      // Every plugin package event triggers a full reload rather than an incremental update.
      loadSpecs();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public RelatedItemSummary[] getRelatedItemsSummary(
         Object resObject, String favoriteRelationId,
         boolean getFavorites, boolean fetchCount, String relationsViewId)
               throws Exception {
      // Without a favorite id, every applicable spec is used (favorites only if getFavorites is
      // set). With a favorite id, the list holds at most that one spec and is empty when the id is
      // unknown.
      ValidationUtil.paramsNotNull(resObject);
      try {
         _readLock.lock();

         List<RelationSpec> relationSpecs;
         if (StringUtil.isNullOrEmpty(favoriteRelationId)) {
            relationSpecs = getRelationSpecs(resObject, getFavorites, relationsViewId);
         } else {
            relationSpecs = new ArrayList<RelationSpec>();
            RelationSpec relationSpec = getRelationSpec(resObject,
                  favoriteRelationId, relationsViewId);
            if (relationSpec != null) {
               relationSpecs.add(relationSpec);
            }
         }

         Response response = null;
         // Counts are optional. Without fetchCount, response stays null and
         // transformRelationDataToSummary never reads it, so the summaries carry no count.
         if (fetchCount) {
            // An empty property array together with fetchCount=true makes every QuerySpec ask only
            // for totals: maxResultCount is 0 and no ordering is set.
            RequestSpec requestSpec = transformRelationSpecToQuery(relationSpecs, resObject,
                  new String[] { }, true);
            response = _dataService.getData(requestSpec);
            if (response == null || response.resultSet == null) {
               return new RelatedItemSummary[0];
            }
         }

         // A non-null relationsViewId turns on list spec handling. Specs with no registered list
         // component are dropped, and the rest get their listSpec attached.
         return transformRelationDataToSummary(resObject, response,
               relationSpecs, fetchCount, relationsViewId != null);
      } finally {
         _readLock.unlock();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public RelatedItemSummary getRelatedItemSummary(Object resObject,
         String listViewId, String targetType)
         throws Exception {
      ValidationUtil.paramsNotNull(resObject, listViewId, targetType);
      try {
         _readLock.lock();
         // Resolution takes two steps: first the ObjectRelationSetSpec that matches the object's
         // type, list view, target type and condition, then the first RelationSpec inside it with
         // that listViewId.
         Optional<ObjectRelationSetSpec> match = findOrss(resObject,
               listViewId, targetType);
         if (!match.isPresent()) {
            throw new IllegalArgumentException(
                  "ORSS not found for listViewId: " + listViewId);
         }
         final ObjectRelationSetSpec oRSS = match.get();

         RelationSpec toLoad = null;
         for (RelationSpec rs : oRSS.relationSpecs) {
            if (rs.listViewId.equals(listViewId)) {
               toLoad = rs;
               break;
            }
         }
         if (toLoad == null) {
            throw new IllegalStateException("RelationSpec not found for listViewId: "
                  + listViewId);
         }
         // Built without a response or list spec, so the summary holds only icon, type, label and
         // relation id, with no count.
         RelatedItemSummary[] summary = transformRelationDataToSummary(
               resObject, null, Arrays.asList(toLoad), false, false);
         // Exactly one summary is expected because exactly one spec was passed in and list spec
         // filtering is off.
         if (ArrayUtil.isNullOrEmpty(summary)) {
            throw new IllegalStateException("Empty summary for: "
                  + oRSS.relationsViewId);
         }
         if (summary.length > 1) {
            throw new IllegalStateException("Summary size bigger than "
                  + "expected for: " + oRSS.relationsViewId
                  + ". Expected size of 1, got: " + summary.length);
         }

         return summary[0];
      } finally {
         _readLock.unlock();
      }
   }

   @Override
   public List<Map<String, Object>> getRelatedItems(Object resObject,
         String relationId, String[] properties) {
      try {
         _readLock.lock();
         // A null view id means the spec is searched across all views, and favorites are not
         // filtered out.
         RelationSpec relationSpec = getRelationSpec(resObject, relationId, null);
         if (relationSpec == null) {
            throw new IllegalArgumentException(
                  "No matching RelationSpec found for relation id - "
                        + relationId);
         }

         // With no properties given, the property set configured for the spec's list view is
         // fetched.
         if (properties == null) {
            properties = ListUtil.getPropertiesToFetch(_extensionService, relationSpec.listViewId);
         }

         List<RelationSpec> relationSpecs = new ArrayList<RelationSpec>();
         relationSpecs.add(relationSpec);
         RequestSpec request = transformRelationSpecToQuery(relationSpecs, resObject, properties, false);
         Response response = _dataService.getData(request);
         if (response == null || response.resultSet == null) {
            return null;
         }

         // Only one QuerySpec was sent, so the first result set is the only one.
         return transformRelationDataToMap(response.resultSet[0]);
      } finally {
         _readLock.unlock();
      }
   }

   @Override
   public List<SimpleRelatedItemResult> getSimpleRelatedItems(Object resObject) {
      try {
         _readLock.lock();
         String resObjType = _objRefService.getResourceObjectType(resObject);
         // Simple specs are keyed by type alone. They have no conditions or views, and the stored
         // list is used as is.
         List<RelationSpec> relationSpecs = _simpleRelationSpecsByType.get(resObjType);

         List<SimpleRelatedItemResult> returnList = new ArrayList<SimpleRelatedItemResult>();

         if (relationSpecs == null) {
            return returnList;
         }

         // The list order of relationSpecs becomes the order of the QuerySpecs, so result set i
         // belongs to relationSpecs.get(i).
         RequestSpec request = transformRelationSpecToQuery(relationSpecs, resObject,
               RelatedItemsManager.DEFAULT_PROPERTIES, false);

         Response response = _dataService.getData(request);
         if (response == null || response.resultSet == null) {
            return returnList;
         }

         //The result set doesn't have the label, so using the array index to match
         //the results with the relation.
         for (int i = 0; i < response.resultSet.length; i++) {
            // Relations with no matching items are left out of the result, so returnList can be
            // shorter than relationSpecs.
            if (response.resultSet[i].items.length > 0) {
               SimpleRelatedItemResult result = new SimpleRelatedItemResult();
               result.label = relationSpecs.get(i).label;
               result.relatedItems = transformRelationDataToMap(response.resultSet[i]);
               returnList.add(result);
            }
         }

         return returnList;
      } finally {
         _readLock.unlock();
      }
   }

   @Override
   public Constraint getConstraintByRelationId(Object resObject,
         String relationId) {
      ValidationUtil.paramsNotNull(resObject, relationId);

      try {
         _readLock.lock();
         String resObjType = _objRefService.getResourceObjectType(resObject);
         if (resObjType == null) {
            return null;
         }

         // Scans the raw ObjectRelationSetSpec list, ignoring conditions and views. The first
         // relation with this id under the object's type wins, even when several sets declare it.
         for (final ObjectRelationSetSpec type : _objectRelationSetSpecs) {
            if (!resObjType.equals(type.type)) {
               continue;
            }

            for (final RelationSpec related : type.relationSpecs) {
               if (relationId.equals(related.id)) {
                  return getRelatedItemConstraint(related, resObject);
               }
            }
         }
      } finally {
         _readLock.unlock();
      }

      return null;
   }

   /**
    * Both listViewId and targetType must be set on the spec and equal the requested values. A spec
    * that lacks either field never matches.
    */
   private boolean isValidRelationSpec(final RelationSpec relationSpec,
         final String listViewId, final String targetType) {
      return relationSpec.listViewId != null
            && relationSpec.targetType != null
            && relationSpec.listViewId.equals(listViewId)
            && relationSpec.targetType.equals(targetType);
   }

   /**
    * Returns the {@link ObjectRelationSetSpec}
    *
    * @param resObject {@link Object}
    * @param listViewId {@link String}
    * @param targetType {@link String}
    * @return {@link ObjectRelationSetSpec}
    * @throws Exception
    */
   private Optional<ObjectRelationSetSpec> findOrss(Object resObject,
         String listViewId, String targetType)
               throws Exception {
      // A set is added once for each of its relation specs that match, so the same set can appear
      // several times here.
      final List<ObjectRelationSetSpec> matchingOrss = new ArrayList<ObjectRelationSetSpec>();

      final Map<Property, ObjectRelationSetSpec> propertyNameToSpec = new HashMap<Property, ObjectRelationSetSpec>();

      final String resObjType = _objRefService.getResourceObjectType(resObject);
      if (resObjType == null) {
         throw new IllegalArgumentException("Invalid REF?! " + resObject);
      }

      for (final ObjectRelationSetSpec type : _objectRelationSetSpecs) {
         if (!type.type.equals(resObjType)) {
            continue;
         }

         for (final RelationSpec rls : type.relationSpecs) {
            if (isValidRelationSpec(rls, listViewId, targetType)) {
               if (!StringUtil.isNullOrEmpty(type.conditionalProperty)) {

                  // this object should be used to key the property map,
                  // since the bool property could
                  // be negated, i.e., '!foo'
                  final Property property;
                  // For example, "!isTemplate" becomes Property("isTemplate", NEGATED), so the
                  // query asks for the bare name isTemplate.
                  if (type.conditionalProperty.charAt(0) == '!') {
                     property = new Property(
                           cleanPropertyName(type.conditionalProperty),
                           Property.NEGATED);
                  } else {
                     property =
                           new Property(type.conditionalProperty, Property.REGULAR);
                  }
                  propertyNameToSpec.put(property, type);
               }
               matchingOrss.add(type);
            }
         }
      }

      // When no matching set declares a condition, the match must be unique. Duplicates are
      // treated as ambiguous and give absent rather than picking one.
      if (matchingOrss.isEmpty()) {
         return Optional.absent();
      } else if (propertyNameToSpec.isEmpty()) {
         if (matchingOrss.size() > 1) {
            _logger.error("Got multiple specs for listViewId: " + listViewId);
            return Optional.absent();
         }
         return Optional.of(matchingOrss.get(0));
      } else {
         final ArrayList<String> propertyNames = new ArrayList<String>();
         for (Property property : propertyNameToSpec.keySet()) {
           propertyNames.add(property.getName());
         }
         // When any matching set is conditional, the boolean values of the condition properties
         // are fetched. The first set whose condition holds is returned, and unconditional matches
         // are not considered in this branch.
         final PropertyValue[] propertyValues =
               _queryExecutor.getProperties(resObject,
                  propertyNames.toArray(new String[0]));

         for (PropertyValue propertyValue : propertyValues) {
            // The condition properties are expected to be Boolean-valued.
            final boolean value = (Boolean)propertyValue.value;
            final String propertyName = propertyValue.propertyName;
            for (Property property : propertyNameToSpec.keySet()) {
               if (isConditionMatched(value, propertyName, property)) {
                  ObjectRelationSetSpec spec = propertyNameToSpec.get(property);
                  if (spec == null) {
                     throw new IllegalStateException("Got a null ORSS, this should never happen!");
                  }
                  return Optional.of(spec);
               }
            }
         }
      }

      return Optional.absent();
   }

   /**
    * True when the names match and the value agrees with the polarity. For example,
    * Property("foo", NEGATED) matches foo=false, and Property("foo", REGULAR) matches foo=true.
    */
   private boolean isConditionMatched(final boolean value,
         final String propertyName, Property property) {
      return (!property.isNegated()
               && property.getName().equals(propertyName)
               && value)

            || (property.isNegated()
               && property.getName().equals(propertyName)
               && !value);
   }

   private RelationSpec getRelationSpec(Object resObject, String relationId,
         String viewId) {
      // Passes getFavorites=false so that non-favorite relations can also be found by id.
      List<RelationSpec> relationSpecs = getRelationSpecs(resObject, false, viewId);
      for (RelationSpec spec : relationSpecs) {
         if (spec.id.equals(relationId)) {
            return spec;
         }
      }
      return null;
   }

   /**
    * Fetches the object's values only for the condition properties the type's specs use, then
    * filters the specs by those values and by view.
    */
   private List<RelationSpec> getRelationSpecs(Object resObject,
      boolean getFavorites, String relationsViewId) {
      String resObjType = _objRefService.getResourceObjectType(resObject);

      String[] conditionalProperties = getConditionalPropertyNames(resObjType,
         getFavorites);

      Map<String, Object> propertyValues = null;
      if (conditionalProperties != null && conditionalProperties.length > 0) {
         // When the type has no conditional specs, propertyValues stays null and only
         // NO_CONDITION_KEY entries can apply.
         propertyValues = getProperties(resObject, conditionalProperties);
      }

      return getFilteredRelationSpecs(resObjType, getFavorites, propertyValues, relationsViewId);
   }

   /**
    * Builds exactly one QuerySpec per RelationSpec in list order. Callers index result sets by
    * that position.
    */
   private RequestSpec transformRelationSpecToQuery(List<RelationSpec> relationSpecs,
         Object resObject, String[] dataPropertiesToFetch, boolean fetchCount) {
      QuerySpec[] querySpec = new QuerySpec[relationSpecs.size()];

      int i = 0;
      for (RelationSpec spec : relationSpecs) {
         Constraint constraint = getRelatedItemConstraint(spec, resObject);

         QuerySpec cur = QueryUtil.buildQuerySpec(constraint, dataPropertiesToFetch);

         ResultSpec resultSpec = new ResultSpec();
         if (fetchCount) {
            // A maxResultCount of 0 asks only for totalMatchedObjectCount, with no items returned.
            resultSpec.maxResultCount = 0;
         } else {
            // Item queries are sorted ascending by name on the constraint's target type.
            resultSpec.order = getOrderingCriteria(constraint.targetType);
         }
         cur.resultSpec = resultSpec;
         querySpec[i++] = cur;
      }

      RequestSpec request = new RequestSpec();
      request.querySpec = querySpec;
      return request;
   }

   private RelatedItemSummary[] transformRelationDataToSummary(Object resObject,
         Response response, List<RelationSpec> relationSpecs, boolean fetchCount,
         boolean withListSpec) throws Exception {
      List<RelatedItemSummary> resultList = new ArrayList<RelatedItemSummary>();

      // i is the position in the result list, and queryIndex is the index read from the
      // response's result sets.
      int i = 0;
      // queryIndex advances for every spec, including ones skipped below, so it stays equal to the
      // spec's position in the request. For example, if spec 0 has no list spec, spec 1 still
      // reads resultSet[1].
      int queryIndex = -1;
      for (RelationSpec spec : relationSpecs) {
         queryIndex++;
         if (withListSpec) {
            if (!_listComponentSpecById.containsKey(spec.listViewId)) {
               _logger.warn("No list spec found for relation - " + spec.id);
               continue;
            }
         }
         RelatedItemSummary relationSummary = new RelatedItemSummary();
         relationSummary.icon = spec.icon;
         relationSummary.type = spec.targetType;
         relationSummary.label = spec.label;
         relationSummary.relationId = spec.id;

         if (fetchCount) {
            Integer count = extractRelatedItemCount(response, queryIndex);
            relationSummary.count = count;
         }

         if (withListSpec) {
            relationSummary.listSpec = _listComponentSpecById.get(spec.listViewId);
         }

         // i always equals resultList.size(), so this appends.
         resultList.add(i++, relationSummary);
      }

      return resultList.toArray(new RelatedItemSummary[0]);
   }

   private List<Map<String, Object>> transformRelationDataToMap(ResultSet resultSet) {

      List<Map<String, Object>> maps = new ArrayList<Map<String,Object>>();

      for (int i = 0; i < resultSet.items.length; i++) {
         Map<String, Object> props = new HashMap<String, Object>();
         // The uid is stored before the item's properties, so a property named "id" would replace
         // it.
         props.put(OBJECT_ID, _objRefService.getUid(resultSet.items[i].resourceObject, true));
         for (PropertyValue propVal : resultSet.items[i].properties) {
            props.put(propVal.propertyName, propVal.value);
         }
         maps.add(props);
      }

      return maps;
   }

   /**
    * Returns null when the count is unknown, either because the result set is missing or because
    * it carries no total. A result set with an error is only logged, and any total it has is still
    * returned.
    */
   private Integer extractRelatedItemCount(Response response, int index) {
      ResultSet set = response.resultSet[index];
      if (set == null) {
         return null;
      }

      if (set.error != null) {
         _logger.warn("Error when fetching related items data - " + set.error.getMessage());
      }

      if (set.totalMatchedObjectCount == null) {
         return null;  //we'll use null to indicate unknown status
      }

      return set.totalMatchedObjectCount;
   }

   /**
    * Returns null instead of throwing when the property query fails. getFilteredRelationSpecs then
    * applies only unconditional specs.
    */
   private Map<String, Object> getProperties(Object resObj, String[] properties) {
      Map<String, Object> conditionalProps = null;
      try {
         PropertyValue[] pvs = _queryExecutor.getProperties(resObj, properties);
         conditionalProps = new HashMap<String, Object>();
         for (PropertyValue pv : pvs) {
            conditionalProps.put(pv.propertyName, pv.value);
         }
      } catch (Exception e) {
         _logger.error("Error when fetching conditional properties.", e);
      }
      return conditionalProps;
   }

   /**
    * Gathers specs from every condition entry that applies and every view that matches, or from
    * all views when relationsViewId is null. Order follows HashMap iteration, so it is not the
    * declaration order across entries.
    */
   private List<RelationSpec> getFilteredRelationSpecs(String resObjType,
         boolean getFavorites, Map<String, Object> propertyValues,
         String relationsViewId) {
      Map<String, Map<String, List<RelationSpec>>> relationSpecByViewByCondition =
         _relationSpecsByViewByConditionByType.get(resObjType);
      List<RelationSpec> relattionSpecs = new ArrayList<RelationSpec>();

      if (relationSpecByViewByCondition == null) {
         return relattionSpecs; //empty list
      }

      for (Map.Entry<String, Map<String, List<RelationSpec>>> entryByCondition :
            relationSpecByViewByCondition.entrySet()) {

         boolean conditionApplies = false;
         String condition = entryByCondition.getKey();
         if (condition.equals(NO_CONDITION_KEY)) {
            conditionApplies = true;
         } else if (propertyValues != null) {
            String propertyName = cleanPropertyName(condition);
            Object value = propertyValues.get(propertyName);
            // For example, condition "!isTemplate" with isTemplate=false applies. A missing or
            // non-Boolean value never satisfies a condition.
            if (valueSatisfiesProperty(condition, value)) {
               conditionApplies = true;
            }
         }

         for (Map.Entry<String, List<RelationSpec>> entryByView : entryByCondition.getValue()
               .entrySet()) {

            boolean viewIdApplies = false;
            String relationsView = entryByView.getKey();
            if (relationsViewId == null || relationsView.equals(relationsViewId)) {
               viewIdApplies = true;
            }

            // The view check runs inside the condition loop, so a condition that does not apply
            // skips all of its views.
            if (!conditionApplies || !viewIdApplies) {
               continue;
            }

            concatenateAndFilterFavorites(relattionSpecs, entryByView.getValue(), getFavorites);
         }
      }

      return relattionSpecs;
   }

   /**
    * Lists the bare property names behind every non-default condition key of a type. With
    * onlyFavorites, a name is added once for each view under that condition that holds a favorite,
    * so it can repeat.
    */
   private String[] getConditionalPropertyNames(String resObjType,
         boolean onlyFavorites) {
      Map<String, Map<String, List<RelationSpec>>> relationSpecByViewByCondition =
         _relationSpecsByViewByConditionByType.get(resObjType);
      List<String> propertyNames = new ArrayList<String>();
      if (relationSpecByViewByCondition == null) {
         return new String[0];
      }

      for (Map.Entry<String, Map<String, List<RelationSpec>>> entryByCondition :
            relationSpecByViewByCondition.entrySet()) {
         String condition = entryByCondition.getKey();
         if (condition.equals(NO_CONDITION_KEY)) {
            continue;
         }

         String propertyName = cleanPropertyName(condition);
         if (onlyFavorites) {
            //only add this property if there is any favorite for any view
            for (Map.Entry<String, List<RelationSpec>> entryByView :
                  entryByCondition.getValue().entrySet()) {
               if (hasFavorites(entryByView.getValue())) {
                  propertyNames.add(propertyName);
               }
            }
         } else {
            //add property for both favorites view and all items view
            propertyNames.add(propertyName);
         }
      }

      return propertyNames.toArray(new String[0]);
   }

   /**
    * An explicit constraint on the spec wins outright. Otherwise the constraint is a relationship
    * constraint, a property-equality constraint from conditionalProperty, or both joined with AND.
    */
   private Constraint getRelatedItemConstraint(RelationSpec relationSpec, Object resObject) {
      if (relationSpec.constraint != null) {
         return relationSpec.constraint;
      }

      boolean hasRelation = relationSpec.relation != null;
      Constraint relationConstraint = null;
      boolean hasCondition = !StringUtil.isNullOrEmpty(relationSpec.conditionalProperty);
      Constraint propertyConstraint = null;
      Constraint compositeConstraint = null;

      if (hasRelation) {
         //add relation constraint
         relationConstraint = QueryUtil.createConstraintForRelationship(resObject,
                                    relationSpec.relation, relationSpec.targetType);
         compositeConstraint = relationConstraint;
      }

      if (hasCondition) {
         String propertyName = relationSpec.conditionalProperty;
         Object value = true;
         // A leading '!' flips the expected value. For example, "!isTemplate" produces isTemplate
         // EQUALS false, and "isTemplate" produces isTemplate EQUALS true.
         if (relationSpec.conditionalProperty.charAt(0) == '!') {
            value = false;
            propertyName = relationSpec.conditionalProperty.substring(1);
         }
         propertyConstraint = QueryUtil.createPropertyConstraint(relationSpec.targetType,
                                    propertyName, Comparator.EQUALS, value);
         compositeConstraint = propertyConstraint;
      }

      if (hasRelation && hasCondition) {
         compositeConstraint =
            QueryUtil.createCompositeConstraint(
                  new Constraint[] {relationConstraint, propertyConstraint},
                  Conjoiner.AND);
      }

      //the target type may not have been set by the spec
      if (compositeConstraint != null && compositeConstraint.targetType == null) {
         compositeConstraint.targetType = relationSpec.targetType;
      }

      //fallback in case of empty relation specs
      if (compositeConstraint == null && relationSpec.targetType != null) {
         compositeConstraint = new Constraint();
         compositeConstraint.targetType = relationSpec.targetType;
      }

      return compositeConstraint;
   }

   /**
    * Removes a single leading '!'. The name must not be empty, because charAt(0) is read.
    */
   private String cleanPropertyName(String name) {
      return (name.charAt(0) == '!' ? name.substring(1) : name);
   }

   private boolean hasFavorites(List<RelationSpec> relationSpecs) {
      boolean hasFavorites = false;
      for (RelationSpec spec : relationSpecs) {
         if (spec.isFavorite) {
            hasFavorites = true;
            break;
         }
      }

      return hasFavorites;
   }

   /**
    * The expected value is false when the condition name starts with '!' and true otherwise, and a
    * value satisfies the condition only when it is a Boolean equal to that.
    */
   private boolean valueSatisfiesProperty(String name, Object value) {
      boolean satisfied = false;
      if (value != null && value instanceof Boolean) {
         boolean propBoolVal = ((Boolean) value).booleanValue();
         boolean expectedBoolVal = (name.charAt(0) != '!');
         satisfied = propBoolVal == expectedBoolVal;
      }
      return satisfied;
   }

   private void concatenateAndFilterFavorites(List<RelationSpec> resultList,
         List<RelationSpec> relationSpecs, boolean onlyFavorites) {
      for (RelationSpec spec : relationSpecs) {
         // When onlyFavorites is false, every spec is copied. When it is true, only specs marked
         // favorite are copied.
         if (spec.isFavorite || !onlyFavorites) {
            resultList.add(spec);
         }
      }
   }

   /**
    * Sorting always uses the "name" property. An empty type falls back to "Object".
    */
   private static OrderingCriteria getOrderingCriteria(String type) {
      OrderingPropertySpec orderingPropSpec = new OrderingPropertySpec();
      orderingPropSpec.propertyNames = new String[] {"name"};
      orderingPropSpec.orderingType = SortType.ASCENDING;

      if (StringUtil.isNullOrEmpty(type)) {
         orderingPropSpec.type = "Object";
      } else {
         orderingPropSpec.type = type;
      }

      OrderingCriteria criteria = new OrderingCriteria();
      criteria.orderingProperties = new OrderingPropertySpec[] {orderingPropSpec};

      return criteria;
   }

   /**
    * Loads the spec from the extension points and populates the dictionaries that
    * will be used for lookup.
    */
   private void loadSpecs() {
      try {
         _writeLock.lock();
         // All four tables are cleared first, so specs from plugins that were removed do not
         // remain after a reload.
         _relationSpecsByViewByConditionByType.clear();
         _listComponentSpecById.clear();
         _simpleRelationSpecsByType.clear();
         _objectRelationSetSpecs.clear();

         // Process related items specs
         List<?> extensionList =
               _extensionService.getExtensionObjects(
                     RELATED_ITEMS_EXT_POINT, null, false);
         for (Object obj : extensionList) {
            // Every set is kept in the raw list before validation. Only sets that pass validation
            // are filed into the nested map.
            ObjectRelationSetSpec spec = (ObjectRelationSetSpec) obj;
            _objectRelationSetSpecs.add(spec);
            processObjectRelationSetSpecForRelationSpecs(spec);
         }

         extensionList = _extensionService.getExtensionObjects(
               LIST_EXT_POINT, null, false);
         for (Object obj : extensionList) {
            ComponentSpec spec = (ComponentSpec) obj;
            // List component specs are keyed by uid, which is matched against
            // RelationSpec.listViewId. A later spec with the same uid replaces an earlier one.
            _listComponentSpecById.put(spec.getUid(), spec);
         }

         // Process simple related items specs
         extensionList = _extensionService.getExtensionObjects(
               SIMPLE_RELATED_ITEMS_EXT_POINT, null, false);
         for (Object obj : extensionList) {
            ObjectSimpleRelationSetSpec spec = (ObjectSimpleRelationSetSpec) obj;
            // Several simple spec sets may target the same type, and their relations are
            // concatenated.
            addSimpleRelationSpecsToDictionary(spec.type, Arrays.asList(spec.relationSpecs));
         }
      } finally {
         _writeLock.unlock();
      }
   }

   /**
    * Sets without a single relation with a non-blank id are ignored. Otherwise the set is filed
    * under its type, creating the type's map on first use.
    */
   private void processObjectRelationSetSpecForRelationSpecs(ObjectRelationSetSpec relItemsSpecObj) {
      if (!validateRelationSpecs(relItemsSpecObj)) {
         return;
      }

      Map<String, Map<String, List<RelationSpec>>> relatedItemsSpecByViewByCondition =
            _relationSpecsByViewByConditionByType
            .get(relItemsSpecObj.type);
      if (relatedItemsSpecByViewByCondition == null) {
         relatedItemsSpecByViewByCondition =
               new HashMap<String, Map<String, List<RelationSpec>>>();
         _relationSpecsByViewByConditionByType.put(relItemsSpecObj.type,
               relatedItemsSpecByViewByCondition);
      }

      processObjectRelationSetSpecByViewByCondition(
            relatedItemsSpecByViewByCondition, relItemsSpecObj);
   }

   private void processObjectRelationSetSpecByViewByCondition(
         Map<String, Map<String, List<RelationSpec>>> relatedItemsSpecByViewByCondition,
         ObjectRelationSetSpec relItemsSpecObj) {
      String condition = relItemsSpecObj.conditionalProperty;
      // An empty or null condition is filed under NO_CONDITION_KEY, so all unconditional sets of a
      // type share one entry.
      if (StringUtil.isNullOrEmpty(relItemsSpecObj.conditionalProperty)) {
         condition = NO_CONDITION_KEY;
      }

      Map<String, List<RelationSpec>> relationSpecByView =
            relatedItemsSpecByViewByCondition.get(condition);
      if (relationSpecByView == null) {
         relationSpecByView = new HashMap<String, List<RelationSpec>>();
         relatedItemsSpecByViewByCondition.put(condition,
               relationSpecByView);
      }

      addRelationSpecsByViewToDictionary(relationSpecByView, relItemsSpecObj);
   }

   private void addRelationSpecsByViewToDictionary(
         Map<String, List<RelationSpec>> relationSpecDicTemp,
         ObjectRelationSetSpec relationSpec) {
      List<RelationSpec> processedSpecs;

      // Sets without a relationsViewId are left out of the nested map, but they stay in
      // _objectRelationSetSpecs.
      if (StringUtil.isNullOrEmpty(relationSpec.relationsViewId)) {
         _logger.warn(String.format(
               "Skipping processing of ObjectRelationSetSpec for type %s, " +
               "since relationsViewId is null", relationSpec.type));
         return;
      }

      // View ids are trimmed here, while the relationsViewId used in lookups is compared as given.
      String relationViewId = relationSpec.relationsViewId.trim();

      // Several sets with the same type, condition and trimmed view id add to one shared list.
      if (!relationSpecDicTemp.containsKey(relationViewId)) {
         processedSpecs = new ArrayList<RelationSpec>();
         // add relation spec set to dictionary
         relationSpecDicTemp.put(relationViewId, processedSpecs);
      } else {
         processedSpecs = relationSpecDicTemp.get(relationViewId);
      }

      for (RelationSpec relation : relationSpec.relationSpecs) {
         // Relations with a null or blank id are dropped, because getRelationSpec looks specs up
         // by id.
         if (!StringUtil.isNullOrWhitespace(relation.id)) {
            processedSpecs.add(relation);
         }
      }

   }

   private void addSimpleRelationSpecsToDictionary(String objectType,
         List<RelationSpec> simpleRelationSpecs) {
      if (StringUtil.isNullOrEmpty(objectType) || simpleRelationSpecs == null) {
         return;
      }

      List<RelationSpec> processedSpecs = simpleRelationSpecs;

      // The first list for a type is stored as given, which from loadSpecs is a fixed-size
      // Arrays.asList view. Later lists are merged into a new ArrayList copy instead of being
      // appended in place.
      if (_simpleRelationSpecsByType.containsKey(objectType)) {
         List<RelationSpec> tempList = _simpleRelationSpecsByType.get(objectType);
         processedSpecs = new ArrayList<RelationSpec>(tempList);
         processedSpecs.addAll(simpleRelationSpecs);
      }

      _simpleRelationSpecsByType.put(objectType, processedSpecs);
   }

   /**
    * Accepts a set when its relations are non-null and at least one of them has a non-blank id.
    * Otherwise the set is logged and rejected.
    */
   private static boolean validateRelationSpecs(ObjectRelationSetSpec spec) {
      if (spec.relationSpecs == null) {
         _logger.error(String.format(
                  "Skipping processing of ObjectRelationSetSpec : "
                        + "(%s, %s, %s), since there are not valid RelationSpecs",
                  spec.type, spec.relationsViewId, spec.conditionalProperty));
         return false;
      }

      for (RelationSpec rls : spec.relationSpecs) {
         if (!StringUtil.isNullOrWhitespace(rls.id)) {
            return true;
         }
      }

      _logger.error(String.format(
            "Skipping processing of ObjectRelationSetSpec : (%s, %s, %s), since there are not valid RelationSpecs",
            spec.type, spec.relationsViewId, spec.conditionalProperty));
      return false;
   }

   /**
    * Simple value object used to hold the state of a property in terms of
    * regularity or aberrance.
    */
   private static class Property {
      /**
       * State codes. NEGATED marks a condition written with a leading '!', so the property must be
       * false for the condition to hold.
       */
      public static final int REGULAR = 1;
      public static final int NEGATED = 2;

      private final String _name;
      private final int _state;

      /**
       * Constructs a new {@link Property} object.
       *
       * @param name - the property's name
       * @param state - the property's state
       */
      public Property(String name, int state) {
         _name = name;
         _state = state;
      }

      public String getName() {
         return _name;
      }

      public boolean isNegated() {
         return _state == Property.NEGATED;
      }

   }

}
