package com.vmware.vise.vim.data.adapters.monitor;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The base of the adapters that answer from the monitoring data of the session's VCs (tasks,
 * events, alarms, issues). A query is theirs when its constraint is a type constraint or EQUALS
 * property constraints joined by AND; each gives one result set, whose items are paged by
 * "info.currentPage" (page 0 when absent) and the page size.
 */
abstract class VcMonitorAdapter implements DataProviderAdapter {
   private static final Log _logger = LogFactory.getLog(VcMonitorAdapter.class);

   /** The page of the monitor views. */
   static final String CURRENT_PAGE = "info.currentPage";

   /** The entity whose items are wanted. */
   static final String ENTITY = "info.entity";

   protected final DataService _dataService;

   VcMonitorAdapter(DataService dataService) {
      _dataService = dataService;
   }

   @Override
   public Response getData(RequestSpec request) {
      Response response = new Response();
      response.resultSet = new ResultSet[request.querySpec.length];
      for (int i = 0; i < request.querySpec.length; i++) {
         QuerySpec spec = request.querySpec[i];
         Map<String, Object> values = new HashMap<String, Object>();
         if (spec.resourceSpec == null || !collect(spec.resourceSpec.constraint, values)) {
            continue;
         }
         ResultSet resultSet = new ResultSet();
         resultSet.queryName = spec.name;
         try {
            List<ResultItem> items = values.containsKey(null) ? Collections.<ResultItem>emptyList()
                  : query(spec, values, requestedProperties(spec));
            resultSet.totalMatchedObjectCount = items.size();
            int size = pageSize(spec);
            int page = values.get(CURRENT_PAGE) instanceof Integer
                  ? (Integer) values.get(CURRENT_PAGE) : 0;
            int from = size < 0 ? 0 : Math.min(items.size(), page * size);
            int to = size < 0 ? items.size() : Math.min(items.size(), from + size);
            resultSet.items = items.subList(from, to).toArray(new ResultItem[to - from]);
         } catch (Exception e) {
            _logger.error("Query " + spec.name + " failed", e);
            resultSet.error = e;
         }
         response.resultSet[i] = resultSet;
      }
      return response;
   }

   /**
    * The matching items, in their order, each with those of the requested properties it has.
    *
    * @param values the compared value by property name
    */
   abstract List<ResultItem> query(QuerySpec spec, Map<String, Object> values,
         Set<String> properties) throws Exception;

   /** The number of items of a page: the query's maximum count, -1 for all. */
   int pageSize(QuerySpec spec) {
      return spec.resultSpec == null || spec.resultSpec.maxResultCount == null
            ? -1 : spec.resultSpec.maxResultCount;
   }

   /** The VC services of the session: that of the entity's VC when given, else all. */
   static List<VcService> vcServices(Object entity) {
      List<VcService> services = new ArrayList<VcService>();
      LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistry();
      for (LinkedVcGroup group : registry == null ? new LinkedVcGroup[0]
            : registry.getLinkedVcGroups()) {
         for (VcService vc : group.getVcServices()) {
            if (!(entity instanceof ManagedObjectReference) || vc.getServiceGuid()
                  .equals(((ManagedObjectReference) entity).getServerGuid())) {
               services.add(vc);
            }
         }
      }
      return services;
   }

   /** The names of the entities, by entity. */
   Map<Object, String> names(Collection<?> entities) throws Exception {
      Map<Object, String> names = new HashMap<Object, String>();
      if (!entities.isEmpty()) {
         for (PropertyValue value
               : QueryUtil.getProperty(_dataService, entities.toArray(), "name")) {
            names.put(value.resourceObject, (String) value.value);
         }
      }
      return names;
   }

   /** An item of the resource with the values of the requested properties that are given. */
   static ResultItem item(Object resource, Set<String> properties, Object... namesAndValues) {
      List<PropertyValue> values = new ArrayList<PropertyValue>();
      for (int i = 0; i < namesAndValues.length; i += 2) {
         if (properties.contains(namesAndValues[i])) {
            PropertyValue value = new PropertyValue();
            value.resourceObject = resource;
            value.propertyName = (String) namesAndValues[i];
            value.value = namesAndValues[i + 1];
            values.add(value);
         }
      }
      ResultItem item = new ResultItem();
      item.resourceObject = resource;
      item.properties = values.toArray(new PropertyValue[values.size()]);
      return item;
   }

   static Date date(Calendar calendar) {
      return calendar == null ? null : calendar.getTime();
   }

   private static Set<String> requestedProperties(QuerySpec spec) {
      Set<String> names = new LinkedHashSet<String>();
      for (PropertySpec propertySpec : spec.resourceSpec.propertySpecs == null
            ? new PropertySpec[0] : spec.resourceSpec.propertySpecs) {
         Collections.addAll(names, propertySpec.propertyNames);
      }
      return names;
   }

   /**
    * Collects the compared values of EQUALS property constraints joined by AND; false for other
    * constraints. Two different values of one property match nothing (the null key).
    */
   private static boolean collect(Constraint constraint, Map<String, Object> values) {
      if (constraint instanceof PropertyConstraint) {
         PropertyConstraint pc = (PropertyConstraint) constraint;
         if (pc.comparator != Comparator.EQUALS) {
            return false;
         }
         if (values.containsKey(pc.propertyName)
               && !Objects.equals(values.get(pc.propertyName), pc.comparableValue)) {
            values.put(null, null);
         }
         values.put(pc.propertyName, pc.comparableValue);
         return true;
      }
      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint cc = (CompositeConstraint) constraint;
         if (cc.conjoiner != Conjoiner.AND || cc.nestedConstraints == null) {
            return false;
         }
         for (Constraint nested : cc.nestedConstraints) {
            if (!collect(nested, values)) {
               return false;
            }
         }
         return true;
      }
      return constraint != null && constraint.getClass() == Constraint.class;
   }
}
