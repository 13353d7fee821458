/*
 * Stand-in for the CIS data-service query client's link to this server's data service (the
 * client library and its adapter over the data service are not in the build): the queries of the
 * QueryService it gives are run through com.vmware.vise.data.query.DataService, translated as the
 * project's own bridge (006 risetovise) does: "@modelKey" predicates select objects by identity,
 * predicates whose value is a reference select by relation, other EQUAL / IN predicates compare
 * the property; "<property>/@param" EQUAL predicates become the parameters of that property; the
 * sort keys, offset and limit go into the result spec.
 */
package com.vmware.cis.data.query.util;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.SortCriterion;
import com.vmware.cis.data.provider.DataProvider;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.SortType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Gives query services over the data service.
 */
public final class DataServiceQueryServiceFactory implements QueryServiceFactory {
   private static final String MODEL_KEY = "@modelKey";
   private static final String PARAM_SUFFIX = "/@param";

   private final DataService _dataService;

   public DataServiceQueryServiceFactory(DataService dataService) {
      if (dataService == null) {
         throw new IllegalArgumentException("Data service is required");
      }
      _dataService = dataService;
   }

   @Override
   public QueryService getQueryService() {
      return QueryService.Builder.forProvider(new DataProvider() {
         @Override
         public ResultSet executeQuery(Query query) {
            return run(query);
         }
      }).build();
   }

   private ResultSet run(Query query) {
      List<String> names = new ArrayList<String>(query.getProperties());
      names.remove(MODEL_KEY);
      List<ParameterSpec> parameters = new ArrayList<ParameterSpec>();
      Filter filter = query.getFilter();
      List<PropertyPredicate> predicates = filter == null
            ? Collections.<PropertyPredicate>emptyList()
            : splitParameters(filter, parameters);

      // one property spec and one constraint per model; the models' objects are joined
      List<PropertySpec> propertySpecs = new ArrayList<PropertySpec>();
      List<Constraint> constraints = new ArrayList<Constraint>();
      for (String model : query.getResourceModels()) {
         PropertySpec propertySpec = new PropertySpec();
         propertySpec.type = model;
         propertySpec.propertyNames = names.toArray(new String[names.size()]);
         if (!parameters.isEmpty()) {
            propertySpec.parameters = parameters.toArray(new ParameterSpec[parameters.size()]);
         }
         propertySpecs.add(propertySpec);
         constraints.add(predicates.isEmpty() ? typeConstraint(model)
               : toConstraint(model, predicates, filter.getOperator() == LogicalOperator.AND
                     ? Conjoiner.AND : Conjoiner.OR));
      }
      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = new ResourceSpec();
      querySpec.resourceSpec.propertySpecs =
            propertySpecs.toArray(new PropertySpec[propertySpecs.size()]);
      querySpec.resourceSpec.constraint = join(null, constraints, Conjoiner.OR);
      querySpec.resultSpec = toResultSpec(query);
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] { querySpec };

      Response response = _dataService.getData(request);
      List<ResourceItem> items = new ArrayList<ResourceItem>();
      Integer total = null;
      if (response != null && response.resultSet != null && response.resultSet.length > 0) {
         com.vmware.vise.data.query.ResultSet resultSet = response.resultSet[0];
         // a partial result (one adapter of the type failed) is kept
         if (resultSet.error != null && (resultSet.items == null || resultSet.items.length == 0)) {
            throw new IllegalStateException("Query failed", resultSet.error);
         }
         if (resultSet.items != null) {
            for (ResultItem item : resultSet.items) {
               items.add(toResourceItem(query.getProperties(), item));
            }
         }
         total = resultSet.totalMatchedObjectCount;
      }
      return new ResultSet(query.getProperties(), items, total);
   }

   /**
    * @return the predicates of the filter but the "<property>/@param" ones, which are added to
    *       the parameters
    */
   private static List<PropertyPredicate> splitParameters(Filter filter,
         List<ParameterSpec> parameters) {
      List<PropertyPredicate> rest = new ArrayList<PropertyPredicate>();
      for (PropertyPredicate predicate : filter.getCriteria()) {
         String property = predicate.getProperty();
         if (!property.endsWith(PARAM_SUFFIX)) {
            rest.add(predicate);
            continue;
         }
         if (predicate.getOperator() != PropertyPredicate.ComparisonOperator.EQUAL
               || filter.getOperator() != LogicalOperator.AND) {
            throw new UnsupportedOperationException("A parameter needs EQUAL under AND: "
                  + property);
         }
         ParameterSpec parameter = new ParameterSpec();
         parameter.propertyName = property.substring(0, property.length() - PARAM_SUFFIX.length());
         parameter.parameter = predicate.getComparableValue();
         parameters.add(parameter);
      }
      return rest;
   }

   private static Constraint toConstraint(String type, List<PropertyPredicate> predicates,
         Conjoiner conjoiner) {
      List<Constraint> nested = new ArrayList<Constraint>();
      for (PropertyPredicate predicate : predicates) {
         nested.add(toConstraint(type, predicate));
      }
      return join(type, nested, conjoiner);
   }

   /**
    * EQUAL is the IN of one value; IN gives the OR of one constraint per value.
    */
   private static Constraint toConstraint(String type, PropertyPredicate predicate) {
      Object value = predicate.getComparableValue();
      Collection<?> values = predicate.getOperator() == PropertyPredicate.ComparisonOperator.IN
            ? (Collection<?>) value : Collections.singletonList(value);
      List<Constraint> nested = new ArrayList<Constraint>();
      for (Object each : values) {
         if (MODEL_KEY.equals(predicate.getProperty())) {
            nested.add(identity(type, each));
         } else if (each instanceof URI || each instanceof ManagedObjectReference) {
            // a foreign key: the objects whose relation leads to the referenced one
            RelationalConstraint relational = new RelationalConstraint();
            relational.targetType = type;
            relational.relation = predicate.getProperty();
            relational.constraintOnRelatedObject = identity(null, each);
            nested.add(relational);
         } else {
            PropertyConstraint property = new PropertyConstraint();
            property.targetType = type;
            property.propertyName = predicate.getProperty();
            property.comparator = Comparator.EQUALS;
            property.comparableValue = each;
            nested.add(property);
         }
      }
      return join(type, nested, Conjoiner.OR);
   }

   private static ObjectIdentityConstraint identity(String type, Object target) {
      ObjectIdentityConstraint constraint = new ObjectIdentityConstraint();
      constraint.targetType = type;
      constraint.target = target;
      return constraint;
   }

   private static Constraint typeConstraint(String type) {
      Constraint constraint = new Constraint();
      constraint.targetType = type;
      return constraint;
   }

   private static Constraint join(String type, List<Constraint> nested, Conjoiner conjoiner) {
      if (nested.size() == 1) {
         return nested.get(0);
      }
      CompositeConstraint composite = new CompositeConstraint();
      composite.targetType = type;
      composite.conjoiner = conjoiner;
      composite.nestedConstraints = nested.toArray(new Constraint[nested.size()]);
      return composite;
   }

   /**
    * The page and the sort keys; "@modelKey" is left out, as the data service keeps the order of
    * the objects' keys.
    */
   private static ResultSpec toResultSpec(Query query) {
      ResultSpec spec = new ResultSpec();
      spec.offset = query.getOffset();
      spec.maxResultCount = query.getLimit() < 0 ? -1 : query.getLimit();
      List<OrderingPropertySpec> order = new ArrayList<OrderingPropertySpec>();
      for (SortCriterion criterion : query.getSortCriteria()) {
         if (MODEL_KEY.equals(criterion.getProperty())) {
            continue;
         }
         OrderingPropertySpec property = new OrderingPropertySpec();
         property.propertyNames = new String[] { criterion.getProperty() };
         property.orderingType =
               criterion.getSortDirection() == SortCriterion.SortDirection.DESCENDING
                     ? SortType.DESCENDING : SortType.ASCENDING;
         order.add(property);
      }
      if (!order.isEmpty()) {
         spec.order = new OrderingCriteria();
         spec.order.orderingProperties = order.toArray(new OrderingPropertySpec[order.size()]);
      }
      return spec;
   }

   private static ResourceItem toResourceItem(List<String> properties, ResultItem item) {
      List<Object> values = new ArrayList<Object>(properties.size());
      for (String property : properties) {
         Object value = null;
         if (MODEL_KEY.equals(property)) {
            value = item.resourceObject;
         } else if (item.properties != null) {
            for (PropertyValue pv : item.properties) {
               if (property.equals(pv.propertyName)) {
                  value = pv.value;
                  break;
               }
            }
         }
         values.add(value);
      }
      return new ResourceItem(properties, item.resourceObject, values);
   }
}
