/*
 * Answers whether a core property can be selected, filtered, ordered or filtered by unset, and
 * whether a model exists, by consulting one fixed query schema. Every capability check goes
 * through getPropertyInfo, which handles model-key and type properties specially before a
 * qualified-name schema lookup. A null result means the property is unknown, and every check built
 * on it then returns false.
 */
package com.vmware.vise.data.adapters.core;

import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.internal.provider.util.SchemaUtil;
import com.vmware.cis.data.internal.util.PropertyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.Validate;

public final class DefaultRequestPropertyValidator implements RequestPropertyValidator {

   private final QuerySchema _schema;

   public DefaultRequestPropertyValidator(QuerySchema schema) {
      _schema = schema;
   }

   /**
    * Keeps input order and duplicates; an empty collection gives an empty list, and a null one an
    * IllegalArgumentException.
    */
   @Override
   public List<String> getSelectableProperties(Collection<String> coreProperties) {
      Validate.notNull(coreProperties, "Argument `coreProperties' is required.");
      List<String> selectableProperties = new ArrayList<String>(coreProperties.size());

      for (String coreProperty : coreProperties) {
         if (canSelectByProperty(coreProperty)) {
            selectableProperties.add(coreProperty);
         }
      }

      return selectableProperties;
   }

   @Override
   public boolean canSelectByProperty(String coreProperty) {
      Validate.notEmpty(coreProperty, "Argument `coreProperty' is required.");
      return getPropertyInfo(coreProperty) != null;
   }

   @Override
   public boolean canFilterByProperty(String coreProperty) {
      Validate.notEmpty(coreProperty, "Argument `coreProperty' is required.");
      return isSupportedFilterableProperty(coreProperty);
   }

   /**
    * An unknown property gives false; otherwise either flag on the property info is enough.
    */
   @Override
   public boolean canUseUnsetOnProperty(String coreProperty) {
      Validate.notEmpty(coreProperty, "Argument `coreProperty' is required.");
      QuerySchema.PropertyInfo propertyInfo = getPropertyInfo(coreProperty);

      if (propertyInfo == null) {
         return false;
      }

      // Filterable properties also allow filtering by unset.
      return propertyInfo.getFilterable() || propertyInfo.getFilterableByUnset();
   }

   /**
    * Ordering uses the same rule as filtering, so only properties marked filterable can be ordered
    * by.
    */
   @Override
   public boolean canOrderByProperty(String coreProperty) {
      Validate.notEmpty(coreProperty, "Argument `coreProperty' is required.");
      return isSupportedFilterableProperty(coreProperty);
   }

   @Override
   public boolean isModelSupported(String coreModel) {
      Validate.notEmpty(coreModel, "Argument `model' is required.");
      return _schema.getModels().containsKey(coreModel);
   }

   @Override
   public QuerySchema.PropertyInfo getPropertyInfo(String coreProperty) {
      Validate.notEmpty(coreProperty, "Argument `coreProperty' is required.");

      // Custom handling for special properties
      if (PropertyUtil.isModelKey(coreProperty)) {
         // The model key is reported as a filterable ID property without consulting the schema, so
         // it is selectable, filterable and orderable for any model.
         return QuerySchema.PropertyInfo.forFilterableProperty(QuerySchema.PropertyType.ID);
      }

      if (PropertyUtil.isType(coreProperty)) {
         // Type properties are selectable but neither filterable nor orderable.
         return QuerySchema.PropertyInfo.forNonFilterableProperty();
      }

      // Returns null for names the schema does not know.
      return SchemaUtil.getPropertyInfoForQualifiedName(_schema, coreProperty);
   }

   private boolean isSupportedFilterableProperty(String coreProperty) {
      QuerySchema.PropertyInfo propertyInfo = getPropertyInfo(coreProperty);
      if (propertyInfo == null) {
         return false;
      }

      return propertyInfo.getFilterable();
   }
}
