package com.vmware.vise.mvc;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.SortType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test fixture: a plug-in's data adapter over objects kept in memory by reference, each with its
 * type ("@type") and properties. It answers identity, property (EQUALS, NOT_EQUALS, CONTAINS,
 * TEXTUALLY_MATCHES), relational and composite constraints and sorts by the first ordering
 * property; "greeting" is a parameterised property.
 */
public class TestInventory implements DataProviderAdapter {
   public final Map<Object, Map<String, Object>> objects = new LinkedHashMap<>();

   public Object add(Object ref, String type, Object... namesAndValues) {
      Map<String, Object> properties = new LinkedHashMap<>();
      properties.put("@type", type);
      for (int i = 0; i < namesAndValues.length; i += 2) {
         properties.put((String) namesAndValues[i], namesAndValues[i + 1]);
      }
      objects.put(ref, properties);
      return ref;
   }

   @Override
   public Response getData(RequestSpec request) {
      Response response = new Response();
      response.resultSet = new ResultSet[request.querySpec.length];
      for (int i = 0; i < request.querySpec.length; i++) {
         response.resultSet[i] = answer(request.querySpec[i]);
      }
      return response;
   }

   private ResultSet answer(QuerySpec query) {
      List<ResultItem> items = new ArrayList<>();
      for (Object ref : objects.keySet()) {
         if (matches(query.resourceSpec.constraint, ref)) {
            items.add(item(ref, query.resourceSpec.propertySpecs));
         }
      }
      if (query.resultSpec != null && query.resultSpec.order != null
            && query.resultSpec.order.orderingProperties.length > 0) {
         OrderingPropertySpec order = query.resultSpec.order.orderingProperties[0];
         String property = order.propertyNames[0];
         int direction = order.orderingType == SortType.DESCENDING ? -1 : 1;
         items.sort((a, b) -> direction * String.valueOf(objects.get(a.resourceObject).get(property))
               .compareTo(String.valueOf(objects.get(b.resourceObject).get(property))));
      }
      ResultSet result = new ResultSet();
      result.items = items.toArray(new ResultItem[0]);
      result.totalMatchedObjectCount = items.size();
      return result;
   }

   private ResultItem item(Object ref, PropertySpec[] specs) {
      Map<String, Object> properties = objects.get(ref);
      List<PropertyValue> values = new ArrayList<>();
      for (PropertySpec spec : specs == null ? new PropertySpec[0] : specs) {
         for (String name : spec.propertyNames == null ? new String[0] : spec.propertyNames) {
            Object value = properties.get(name);
            if ("greeting".equals(name)) {
               value = "Hello " + parameter(spec, name) + " from " + properties.get("name");
            } else if (value == null) {
               continue;
            }
            PropertyValue pv = new PropertyValue();
            pv.resourceObject = ref;
            pv.propertyName = name;
            pv.value = value;
            values.add(pv);
         }
      }
      ResultItem item = new ResultItem();
      item.resourceObject = ref;
      item.properties = values.toArray(new PropertyValue[0]);
      return item;
   }

   private static Object parameter(PropertySpec spec, String name) {
      for (ParameterSpec parameter : spec.parameters == null ? new ParameterSpec[0] : spec.parameters) {
         if (name.equals(parameter.propertyName)) {
            return parameter.parameter;
         }
      }
      return "nobody";
   }

   private boolean matches(Constraint constraint, Object ref) {
      if (constraint instanceof ObjectIdentityConstraint) {
         return ref.equals(((ObjectIdentityConstraint) constraint).target);
      }
      if (constraint.targetType != null
            && !constraint.targetType.equals(objects.get(ref).get("@type"))) {
         return false;
      }
      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint composite = (CompositeConstraint) constraint;
         boolean and = composite.conjoiner == Conjoiner.AND;
         for (Constraint nested : composite.nestedConstraints) {
            if (matches(nested, ref) != and) {
               return !and;
            }
         }
         return and;
      }
      if (constraint instanceof RelationalConstraint) {
         RelationalConstraint relational = (RelationalConstraint) constraint;
         for (Map.Entry<Object, Map<String, Object>> other : objects.entrySet()) {
            boolean related = relational.hasInverseRelation
                  ? values(other.getValue().get(relational.relation)).contains(ref)
                  : values(objects.get(ref).get(relational.relation)).contains(other.getKey());
            if (related && matches(relational.constraintOnRelatedObject, other.getKey())) {
               return true;
            }
         }
         return false;
      }
      if (constraint instanceof PropertyConstraint) {
         PropertyConstraint property = (PropertyConstraint) constraint;
         Object value = objects.get(ref).get(property.propertyName);
         boolean equal = String.valueOf(property.comparableValue).equals(String.valueOf(value));
         return property.comparator == Comparator.EQUALS ? equal
               : property.comparator == Comparator.NOT_EQUALS ? !equal
               : property.comparator == Comparator.CONTAINS
                     ? values(value).contains(property.comparableValue)
               : String.valueOf(value).toLowerCase()
                     .contains(String.valueOf(property.comparableValue).toLowerCase());
      }
      return true;
   }

   private static List<Object> values(Object value) {
      return value == null ? Collections.emptyList()
            : value instanceof Object[] ? Arrays.asList((Object[]) value)
            : Collections.singletonList(value);
   }
}
