/*
 * Stand-in for the CIS data-service query client's link to this server's data service (the
 * client library and its adapter over the data service are not in the build): the queries of the
 * QueryService it gives are run through com.vmware.vise.data.query.DataService. Only the
 * conditions this project writes are handled: none, or "@modelKey" EQUAL / IN.
 */
package com.vmware.cis.data.query.util;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.provider.DataProvider;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Gives query services over the data service.
 */
public final class DataServiceQueryServiceFactory implements QueryServiceFactory {
   private static final String MODEL_KEY = "@modelKey";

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
      String type = query.getResourceModels().get(0);
      List<String> names = new ArrayList<String>(query.getProperties());
      names.remove(MODEL_KEY);

      PropertySpec propertySpec = new PropertySpec();
      propertySpec.type = type;
      propertySpec.propertyNames = names.toArray(new String[names.size()]);
      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = new ResourceSpec();
      querySpec.resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };
      querySpec.resourceSpec.constraint = toConstraint(type, query.getFilter());
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] { querySpec };

      Response response = _dataService.getData(request);
      List<ResourceItem> items = new ArrayList<ResourceItem>();
      if (response != null && response.resultSet != null && response.resultSet.length > 0) {
         com.vmware.vise.data.query.ResultSet resultSet = response.resultSet[0];
         if (resultSet.error != null) {
            throw new IllegalStateException("Query failed", resultSet.error);
         }
         if (resultSet.items != null) {
            for (ResultItem item : resultSet.items) {
               items.add(toResourceItem(query.getProperties(), item));
            }
         }
      }
      return new ResultSet(query.getProperties(), items);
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

   private static Constraint toConstraint(String type, PropertyPredicate filter) {
      if (filter == null) {
         Constraint constraint = new Constraint();
         constraint.targetType = type;
         return constraint;
      }
      if (!MODEL_KEY.equals(filter.getProperty())) {
         throw new UnsupportedOperationException("Condition on " + filter.getProperty());
      }
      Collection<?> targets = filter.getOperator() == PropertyPredicate.ComparisonOperator.IN
            ? (Collection<?>) filter.getComparableValue()
            : Collections.singletonList(filter.getComparableValue());
      List<Constraint> nested = new ArrayList<Constraint>();
      for (Object target : targets) {
         ObjectIdentityConstraint constraint = new ObjectIdentityConstraint();
         constraint.targetType = type;
         constraint.target = target;
         nested.add(constraint);
      }
      if (nested.size() == 1) {
         return nested.get(0);
      }
      CompositeConstraint composite = new CompositeConstraint();
      composite.targetType = type;
      composite.conjoiner = Conjoiner.OR;
      composite.nestedConstraints = nested.toArray(new Constraint[nested.size()]);
      return composite;
   }
}
