/*
 * Stand-in for the CIS data-service query client (com.vmware.cis.data), which is not published:
 * only the members that this project calls.
 */
package com.vmware.cis.data.query.util;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.model.QueryBinding;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills instances of {@link QueryBinding} classes through a query service: each public field
 * takes the value of the model's property of its name.
 */
public final class QueryBindingService {
   private final QueryService _queryService;

   QueryBindingService(QueryService queryService) {
      _queryService = queryService;
   }

   /**
    * @throws IllegalArgumentException when the class is not a {@link QueryBinding} class
    */
   public <T> BoundQuery<T> prepare(Class<T> modelType) {
      QueryBinding binding = modelType.getAnnotation(QueryBinding.class);
      if (binding == null) {
         throw new IllegalArgumentException("Not a query binding class: " + modelType.getName());
      }
      List<Field> fields = new ArrayList<Field>();
      for (Field field : modelType.getFields()) {
         if (!Modifier.isStatic(field.getModifiers())) {
            fields.add(field);
         }
      }
      return new BoundQuery<T>(modelType, binding.value(), fields);
   }

   /** The query of one binding class. */
   public final class BoundQuery<T> {
      private final Class<T> _type;
      private final String _model;
      private final List<Field> _fields;

      private BoundQuery(Class<T> type, String model, List<Field> fields) {
         _type = type;
         _model = model;
         _fields = fields;
      }

      /**
       * @return an instance filled from the object of the given key, or null when the model has
       *       no such object
       */
      public T fetch(Object key) {
         List<String> properties = new ArrayList<String>();
         for (Field field : _fields) {
            properties.add(field.getName());
         }
         List<ResourceItem> items = _queryService.select(properties).from(_model)
               .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, key)
               .fetch().getItems();
         if (items.isEmpty()) {
            return null;
         }
         try {
            T instance = _type.getDeclaredConstructor().newInstance();
            for (Field field : _fields) {
               Object value = items.get(0).get(field.getName());
               if (value != null || !field.getType().isPrimitive()) {
                  field.set(instance, value);
               }
            }
            return instance;
         } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot fill " + _type.getName(), e);
         }
      }
   }
}
