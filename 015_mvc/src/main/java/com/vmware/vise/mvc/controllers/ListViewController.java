package com.vmware.vise.mvc.controllers;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.SortCriterion;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vise.common.api.filters.QueryFilterRegistry;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.SortType;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.mvc.relateditems.RelatedItemsManager;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller class used to create the data model for the list view
 */
@Controller
@RequestMapping(value = "/list")
public class ListViewController extends ExceptionHandler {

   private static final Log _logger = LogFactory.getLog(ListViewController.class);
   /**
    * These two filter ids build a DataService constraint. Any other id is resolved through
    * QueryFilterRegistry and queried through the query service.
    */
   private static final String RELATED_ITEMS_LIST_FILTER_ID =
         "relatedItemsListFilterId";
   private static final String SIMPLE_SEARCH_LIST_FILTER_ID =
         "simpleSearchListFilterId";

   private final ObjectReferenceService _objectReferenceService;
   private final ExtensionService _extensionService;
   private final DataService _dataService;
   private final QueryServiceFactory _queryServiceFactory;
   private final QueryFilterRegistry _queryFilterRegistry;
   private final RelatedItemsManager _relatedItemsManager;

   private static final String OBJECT_ID = "id";

   @Autowired
   public ListViewController(
         @Qualifier("objectReferenceService") ObjectReferenceService objReferenceService,
         ExtensionService extensionService, DataService dataService,
         QueryServiceFactory queryServiceFactory,
         QueryFilterRegistry queryFilterRegistry,
         RelatedItemsManager relatedItemsManager) {
      _objectReferenceService = objReferenceService;
      _extensionService = extensionService;
      _dataService = dataService;
      _queryServiceFactory = queryServiceFactory;
      _queryFilterRegistry = queryFilterRegistry;
      _relatedItemsManager = relatedItemsManager;
   }

   /**
    * Builds the data model for the list view from the provided parameters.
    *
    * @param contextObject The id of the context object for the list filter.
    * @param filterId The id of the filter used to create the list query filter.
    * @param filterArgs An array of arguments for the query filter.
    * @param dataModels
    * @param properties The names of the properties for which to return data.
    * @param skip The number of entries to skip before returning items.
    * @param take The number of entries after the skipped ones to return.
    * @param params Map containing the request sort and filter parameters
    * @return A map with the supported properties of the data model.
    * @throws Exception
    */
   @RequestMapping(value = "/ex/", method =
      { RequestMethod.GET, RequestMethod.POST })
   public @ResponseBody Map<String, Object> getListDataEx(
         @RequestParam(value = "constraintObjectId", required = false) String contextObject,
         @RequestParam(value = "queryFilterId", required = false) String filterId,
         @RequestParam(value = "filterParams[]", required = false) String[] filterArgs,
         @RequestParam(value = "dataModels[]", required = false) String[] dataModels,
         @RequestParam("requestedProperties[]") String[] properties,
         @RequestParam(value = "skip",
               defaultValue = "0") int skip,
         @RequestParam(value = "take",
               defaultValue = "-1") int take,
         @RequestParam Map<String, String> params) throws Exception {

      // filterId is required on both paths.
      if (StringUtil.isNullOrEmpty(filterId)) {
         throw new IllegalArgumentException(
               "Need a filterId to retrieve the list data.");
      }

      Constraint constraint = null;
      if (RELATED_ITEMS_LIST_FILTER_ID.equals(filterId)) {
         constraint = createConstraintForRelatedItems(contextObject, filterArgs);
      } else if (SIMPLE_SEARCH_LIST_FILTER_ID.equals(filterId)) {
         constraint = createConstraintForSimpleSearch(filterArgs);
      }

      // Constraint path: client search filters are ANDed onto the base constraint and use its
      // target type.
      if (constraint != null) {
         // Extract client side search filter constraints
         Constraint searchConstraint = createFilterConstraint(params, constraint.targetType);
         if (searchConstraint != null) {
            constraint = QueryUtil.combineIntoSingleConstraint(
                  new Constraint[] {constraint, searchConstraint}, Conjoiner.AND);
         }
         return getListDataUsingConstraint(constraint, properties, skip, take, params);
      } else {
         // create query filter
         Filter filter = createFilter(contextObject, filterId, filterArgs);

         // Registry path: constraintObjectId and dataModels are both required. It returns null
         // when the registry yields no filter.
         if (filter != null) {
            if (ArrayUtil.isNullOrEmpty(dataModels)) {
               throw new IllegalArgumentException(
                     "Data model(s) are required when filterId is specified.");
            }
            return getListDataUsingFilter(filter, dataModels, properties,
                  skip, take, params);
         }
      }
      return null;
   }

   /**
    * Creates a constraint for filters of type "relatedItemsListFilterId".
    *
    * @param constraintObjectId The id of the target object
    * @param filterParams
    * @return
    */
   private Constraint createConstraintForRelatedItems(
         String constraintObjectId, String[] filterParams) {

      // At least one filter parameter is required. filterParams[0] is always the relation id.
      if (ArrayUtil.isNullOrEmpty(filterParams)) {
         throw new IllegalArgumentException("Filter parameters expected.");
      }

      // The filter parameters can be either of the form:
      // [relationId, targetId] (when contextObject was not provided)
      // or [relationId] (when contextObject was provided)
      String relationId = filterParams[0];
      Object target;
      if (constraintObjectId != null) {
         target = _objectReferenceService.getReference(
               constraintObjectId, true);
      } else {
         // Without a constraint object id, filterParams must hold at least two entries. The target
         // id is passed as both arguments of createUri.
         String targetId = filterParams[1];
         target = DefaultUriSchemeUtil.createUri(targetId, targetId);
      }

      return _relatedItemsManager.getConstraintByRelationId(target,
            relationId);
   }

   /**
    * Creates a constraint for filters of type "simpleSearchListFilterId".
    *
    * @param filterParams
    * @return
    */
   private Constraint createConstraintForSimpleSearch(
         String[] filterParams) {
      if (ArrayUtil.isNullOrEmpty(filterParams)) {
         throw new IllegalArgumentException("Filter parameters expected.");
      }

      // Each id is resolved to an identity constraint. The constraints are ORed, so any listed
      // object matches.
      Constraint[] constraints = new Constraint[filterParams.length];

      // filterParams is an array of object IDs
      for (int index = 0; index < filterParams.length; index++) {
         String objectId = filterParams[index];
         ObjectIdentityConstraint constraint = new ObjectIdentityConstraint();
         Object target = _objectReferenceService.getReference(objectId, true);
         constraint.target = target;
         constraint.targetType =
               _objectReferenceService.getResourceObjectType(target);
         constraints[index] = constraint;
      }

      return QueryUtil.combineIntoSingleConstraint(constraints,
            Conjoiner.OR);
   }

   /**
    * Creates a query filter for the given parameters.
    *
    * @param constraintObjectId The id of the context object
    * @param filterId The id of the filter to create
    * @param filterParams Optional arguments for the filter
    *
    * @return A filter object for DSAPI query
    */
   private Filter createFilter(String constraintObjectId, String filterId,
         String[] filterParams) {

      if (constraintObjectId == null) {
         throw new IllegalArgumentException(
               "Need a constraint object id to retrieve the list data.");
      }

      Filter filter = null;
      // The registry receives either {id} or {id, filterParams}, with the whole parameter array
      // passed as one nested element.
      if (ArrayUtil.isNullOrEmpty(filterParams)) {
         filter =_queryFilterRegistry.get(filterId,
               new Object[] {constraintObjectId});
      } else {
         filter = _queryFilterRegistry.get(filterId,
               new Object[] {constraintObjectId, filterParams});
      }

      return filter;
   }

   /**
    * Create a query for the given constraint, get result from Data Service and build a map
    * representing the data model
    *
    * @param constraint The constraint used to build the DataService query.
    * @param requestedProperties The names of the properties to return.
    * @param skip The number of items to skip.
    * @param take The number of items to return.
    * @param params Additional request parameters to adjust the result set.
    * @return The data model represented as an instance of java.util.Map.
    */
   private Map<String, Object> getListDataUsingConstraint(Constraint constraint,
         String[] requestedProperties, int skip, int take,
         Map<String, String> params) {

      QuerySpec querySpec = QueryUtil.buildQuerySpec(constraint, requestedProperties);

      ResultSpec rs = new ResultSpec();
      rs.offset = skip;
      rs.maxResultCount = take;
      // The sort comes from the request. With no sort parameters, the ordering array is empty.
      rs.order = createOrderingCriteria(params, constraint.targetType);
      querySpec.resultSpec = rs;

      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] {querySpec};

      Response response = _dataService.getData(request);

      // Returns null when the service gives no response or no result set.
      if (response != null && response.resultSet != null) {
         return transformRelationDataToMap(response);
      }

      return null;
   }

   /**
    * Create a query for the given filter, get result from DS API and build a map
    * representing the data model
    *
    * @param filter The query filter
    * @param dataModels The data models to select from
    * @param requestedProperties The names of the properties to return.
    * @param skip The number of items to skip.
    * @param take The number of items to return.
    * @param params Additional request parameters to adjust the result set.
    * @return The data model represented as an instance of java.util.Map.
    */
   private Map<String, Object> getListDataUsingFilter(Filter filter,
         String[] dataModels, String[] requestedProperties,
         int skip, int take, Map<String, String> params) {

      List<String> columns = new ArrayList<>();

      //model key is used for selection and needs to be returned as well
      columns.add("@modelKey");
      columns.addAll(Arrays.asList(requestedProperties));

      QueryService queryService = _queryServiceFactory.getQueryService();
      List<SortCriterion> sortCriteria = createSortCriteria(params);
      // With no client sort, ordering by @modelKey gives offset and limit a defined order to page
      // through.
      if (sortCriteria.isEmpty()) {
         sortCriteria.add(new SortCriterion("@modelKey"));
      }

      com.vmware.cis.data.api.ResultSet resultSet = queryService
            .select(columns)
            .withTotalCount()
            .from(dataModels)
            .where(filter)
            .orderBy(sortCriteria)
            .offset(skip)
            .limit(take)
            .fetch();

      return transformRelationDataToMap(resultSet, requestedProperties);
   }

   private List<SortCriterion> createSortCriteria(Map<String, String> params) {
      List<SortCriterion> sortCriteria = new ArrayList<SortCriterion>();

      // Reads sort[0][field], sort[0][dir], sort[1][field] and so on. Reading stops at the first
      // missing index, so a gap ends the list.
      String requestOrderParam = "sort";
      int index = 0;
      String orderPropertyName = params.get(requestOrderParam + "[" + index + "][field]");
      while (orderPropertyName != null) {
         // Strips bracket quoting, for example "['name']" becomes "name".
         orderPropertyName = orderPropertyName.replace("['", "").replace("']", "");

         String orderingType = params.get(requestOrderParam + "[" + index + "][dir]");

         SortCriterion.SortDirection orderDirection = SortCriterion.SortDirection.ASCENDING;
         // Only "desc", in any case, sorts descending. A missing or different value sorts
         // ascending.
         if ("desc".equalsIgnoreCase(orderingType)) {
            orderDirection = SortCriterion.SortDirection.DESCENDING;
         }
         sortCriteria.add(new SortCriterion(orderPropertyName, orderDirection));

         orderPropertyName = params.get(requestOrderParam + "[" + (++index) + "][field]");
      }

      return sortCriteria;
   }

   /**
    * Construct a constraint based on client filtering parameters in the http request
    *
    * @param params the client side parameters in the http request
    * @param targetType The target type of the constraint(s). All conjuncts need to refer to the
    *           same target type as the target type of the resulting <code>Constraint</code>.
    *
    * @return the constraint, or null if there are no filtering parameters
    */
   private Constraint createFilterConstraint(Map<String, String> params, String targetType) {

      // Reads filter[filters][i][field] and filter[filters][i][value] with the same stop-at-gap
      // rule. Each pair becomes a TEXTUALLY_MATCHES constraint on targetType.
      String filterParam = "filter[filters]";
      int index = 0;
      String filterPropertyName = params.get(filterParam + "[" + index + "][field]");
      List<Constraint> constraints = new ArrayList<Constraint>();

      while (filterPropertyName != null) {
         filterPropertyName = filterPropertyName.replace("['", "").replace("']", "");
         String filterString = params.get(filterParam + "[" + index + "][value]");
         Constraint constraint = QueryUtil.createPropertyConstraint(targetType, filterPropertyName,
               Comparator.TEXTUALLY_MATCHES, filterString);
         constraints.add(constraint);
         filterPropertyName = params.get(filterParam + "[" + (++index) + "][field]");
      }
      // Returns null when there are no filters, so the caller leaves the base constraint
      // unchanged.
      if (constraints.size() == 0) {
         return null;
      }
      Constraint composedConstraint = constraints.get(0);
      if (constraints.size() > 1) {
         // With two or more filters, filter[logic] must be present. "and", in any case, gives AND
         // and any other value gives OR.
         Conjoiner conjoiner =
               (params.get("filter[logic]").equalsIgnoreCase("and")) ? Conjoiner.AND
                     : Conjoiner.OR;
         composedConstraint =
               QueryUtil.createCompositeConstraint(
                     constraints.toArray(new Constraint[0]), conjoiner);
      }

      return composedConstraint;
   }

   /**
    * Construct request order based on client sort parameters in the http request
    *
    * @param params the client side parameters in the http request
    * @param targetType The target type of the constraint(s)
    * @return non-null
    */

   private OrderingCriteria createOrderingCriteria(Map<String, String> params,
         String targetType) {

      // Never returns null. With no sort parameters, it returns an empty ordering array.
      OrderingCriteria criteria = new OrderingCriteria();
      ArrayList<OrderingPropertySpec> orderingProperties = new ArrayList<OrderingPropertySpec>();

      String requestOrderParam = "sort";

      int index = 0;
      String orderPropertyName = params.get(requestOrderParam + "[" + index + "][field]");
      while (orderPropertyName != null) {
         orderPropertyName = orderPropertyName.replace("['", "").replace("']", "");
         String orderingType = params.get(requestOrderParam + "[" + index + "][dir]");

         OrderingPropertySpec propertySpec;

         propertySpec = new OrderingPropertySpec();
         propertySpec.type = targetType;
         propertySpec.propertyNames = new String[]{orderPropertyName};
         propertySpec.orderingType = SortType.ASCENDING;

         if ("desc".equalsIgnoreCase(orderingType)) {
            propertySpec.orderingType = SortType.DESCENDING;
         }

         orderingProperties.add(propertySpec);

         orderPropertyName = params.get(requestOrderParam + "[" + (++index) + "][field]");

      }

      criteria.orderingProperties =
            orderingProperties.toArray(new OrderingPropertySpec[0]);
      return criteria;
   }

   /**
    * Builds a map representing the data model.
    *
    * @param response The response object that the DataService returns after a query.
    * @return A map with the 'data' and 'totalResultCount' entries
    */
   private Map<String, Object> transformRelationDataToMap(Response response) {
      // returns the 'data' and 'totalResultCount' fields
      List<Object> data = new ArrayList<>();

      // Only the first result set is read, because exactly one QuerySpec is sent.
      com.vmware.vise.data.query.ResultSet combinedResultSet = response.resultSet[0];
      for (com.vmware.vise.data.query.ResultItem item : combinedResultSet.items) {
         Map<String, Object> resultRow = new HashMap<String, Object>();

         // Properties are put in first. The "id" entry added afterwards overwrites any requested
         // property named "id".
         PropertyValue[] properties = item.properties;
         for (PropertyValue property : properties) {
            // Values that resolve to a resource object type are replaced by their uid string. All
            // other values, including null, are kept as they are.
            if (property.value != null
                  && _objectReferenceService.getResourceObjectType(property.value) != null) {
               String id = _objectReferenceService.getUid(property.value, true);
               resultRow.put(property.propertyName, id);
            } else {
               resultRow.put(property.propertyName, property.value);
            }
         }

         // Put the object uid as "id" into the result row.
         resultRow.put("id", _objectReferenceService.getUid(item.resourceObject, true));

         data.add(resultRow);
      }

      Map<String, Object> result = new HashMap<String, Object>();
      result.put("data", data);
      // This is the service's matched count, which can exceed the number of rows returned after
      // skip and take.
      result.put("totalResultCount", combinedResultSet.totalMatchedObjectCount);
      return result;
   }

   /**
    * Builds a map representing the data model.
    *
    * @param resultSet The response objects
    * @param requestedProperties
    * @return A map with the 'data' and 'totalResultCount' entries
    */
   private Map<String, Object> transformRelationDataToMap(com.vmware.cis.data.api.ResultSet resultSet,
         String[] requestedProperties) {
      // returns the 'data' and 'totalResultCount' fields
      List<Object> data = new ArrayList<>();

      List<ResourceItem> items = resultSet.getItems();

      for (int i = 0; i < items.size(); i++) {
         ResourceItem item = items.get(i);
         Map<String, Object> resultRow = new HashMap<String, Object>();

         // Only the requested properties are copied. @modelKey is read only to build "id", which
         // again overwrites a property named "id".
         for (int j = 0; j < requestedProperties.length; j++) {
            String propertyName = requestedProperties[j];

            Object value = item.get(propertyName);
            if (value != null
               && _objectReferenceService.getResourceObjectType(value) != null) {
               String id = _objectReferenceService.getUid(value);
               resultRow.put(propertyName, id);
            } else {
               resultRow.put(propertyName, value);
            }
         }
         // Put the object uid as "id" into the result row.
         resultRow.put("id", _objectReferenceService.getUid(item.get("@modelKey")));

         data.add(resultRow);
      }

      Map<String, Object> result = new HashMap<String, Object>();
      result.put("data", data);
      // Here the count is the total number of matches, which can exceed the number of rows
      // returned after skip and take.
      result.put("totalResultCount", resultSet.getTotalCount());
      return result;
   }
}
