/*
 * Wraps another CoreQueryService and rewrites each query before forwarding it. Resource models go
 * through ModelTranslators, while selected properties, filter predicates and sort criteria go
 * through PropertyTranslators found by property name or, for special properties, through a source
 * model's ModelTranslator. When no clause needs rewriting, the original query is passed through
 * unchanged. When the select list was translated, each result row is mapped back onto the
 * originally requested properties, with every translated value rebuilt by its PropertyTranslator
 * from the raw row. The schema merges the delegate's schema with property info from every
 * PropertyTranslator in the by-name map.
 */
package com.vmware.vise.data.adapters.core.tagging;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.SortCriterion;
import com.vmware.cis.data.internal.provider.util.SchemaUtil;
import com.vmware.cis.data.internal.provider.util.property.PropertyByName;
import com.vmware.cis.data.internal.provider.util.property.PropertyByNameBackedByResourceItem;
import com.vmware.cis.data.internal.provider.util.property.ResourceItemPropertyValueByNameViaIndexMap;
import com.vmware.cis.data.internal.util.PropertyUtil;
import com.vmware.cis.data.internal.util.QueryCopy;
import com.vmware.vise.data.adapters.core.CoreQueryService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Wraps a connection and translates any non-query-able properties into queryable properties. Any non-trivial
 * translations are delegated to PropertyTranslator instances.
 */
final class PropertyTranslatingConnection implements CoreQueryService {
   /**
    * Endpoint that receives every rewritten query and also supplies the base schema.
    */
   private final CoreQueryService _delegate;
   /**
    * Keyed by resource model name; a hit means the model itself is renamed and that special
    * properties of that model may get a translator.
    */
   private final Map<String, ModelTranslator> _translatorByModel;
   /**
    * Keyed by full property name; consulted for every non-special property in select, filter, sort
    * and result values.
    */
   private final Map<String, PropertyTranslator> _translatorByProperty;

   /**
    *
    * @param delegate actual connection to contact endpoint.
    * @param translatorByModel map from resource models to ModelTranslator. When running a query, each model
    * is checked against this map to see if a translation is necessary.
    * @param translatorByName map from resource properties to PropertyTranslator. When running a query, each property
    * is checked against this map to see if a translation is necessary.
    */
   PropertyTranslatingConnection(
         CoreQueryService delegate,
         Map<String, ModelTranslator> translatorByModel,
         Map<String, PropertyTranslator> translatorByName) {
      assert delegate != null;
      assert translatorByModel != null;
      assert translatorByName != null;
      _delegate = delegate;
      // Unmodifiable views over the caller's maps, not copies, so this class cannot change them
      // but later changes made by the caller still show through.
      _translatorByModel = Collections.unmodifiableMap(translatorByModel);
      _translatorByProperty = Collections.unmodifiableMap(translatorByName);
   }

   /**
    * Translates properties in the provided query if necessary.
    *
    * @param query non-null
    * @{inheritDoc}
    */
   @Override
   public ResultSet executeQuery(Query query) {
      // Validate.notNull throws IllegalArgumentException for a null query before any work is done.
      Validate.notNull(query);

      // Each clause is checked on its own, so only the clauses that name a translated property or
      // model are rebuilt below.
      boolean skipSelect = skipSelect(query);
      boolean skipModels = skipModels(query);
      boolean skipFilter = skipFilter(query);
      boolean skipSort = skipSort(query);

      // Nothing needs translating, so the original query goes to the delegate untouched and no
      // copy is made.
      if (skipSelect && skipModels && skipFilter && skipSort) {
         return _delegate.executeQuery(query);
      }

      // Untouched clauses are reused from the original query as they are; translated ones are
      // rebuilt.
      List<String> select = skipSelect ? query.getProperties() : translateSelect(query);
      Collection<String> from = skipModels ? query.getResourceModels() : translateModels(query);
      Filter filter = skipFilter ? query.getFilter() : translateFilter(query);
      List<SortCriterion> sort = skipSort ? query.getSortCriteria() : translateSort(query);

      // Starts from a copy of the original query carrying the new select list, then overrides
      // models, filter and sort with the values chosen above.
      Query translatedQuery = QueryCopy.copyAndSelect(query, select)
            .from(from)
            .where(filter)
            .orderBy(sort)
            .build();

      ResultSet translatedResult = _delegate.executeQuery(translatedQuery);
      // When the select list was not translated, the delegate's columns already carry the
      // requested names, so its result is returned as is even if models, filter or sort were
      // rewritten.
      if (skipSelect) {
         return translatedResult;
      }

      // Otherwise the columns carry translated names and must be mapped back to the caller's
      // property list.
      return translateResult(translatedResult, query);
   }

   /**
    * True when no selected property has a translator for the query's models; an empty select list
    * also yields true.
    */
   private boolean skipSelect(Query query) {
      assert query != null;
      List<String> properties = query.getProperties();
      Collection<String> sourceModels = query.getResourceModels();

      for (String property : properties) {
         if (getPropertyTranslator(property, sourceModels) != null) {
            return false;
         }
      }
      return true;
   }

   /**
    * Only the presence of a key matters here; the ModelTranslator itself is not called.
    */
   private boolean skipModels(Query query) {
      assert query != null;
      Collection<String> sourceModels = query.getResourceModels();
      for (String sourceModel : sourceModels) {
         if (_translatorByModel.containsKey(sourceModel)) {
            return false;
         }
      }
      return true;
   }

   private boolean skipFilter(Query query) {
      assert query != null;
      Filter filter = query.getFilter();
      Collection<String> sourceModels = query.getResourceModels();

      // A query without a filter has nothing to translate.
      if (filter == null) {
         return true;
      }

      for (PropertyPredicate predicate : filter.getCriteria()) {
         if (getPropertyTranslator(predicate.getProperty(), sourceModels) != null) {
            return false;
         }
      }

      return true;
   }

   /**
    * Same rule as skipSelect, applied to the property of each sort criterion; an empty criteria
    * list means skip.
    */
   private boolean skipSort(Query query) {
      assert query != null;
      List<SortCriterion> sort = query.getSortCriteria();
      Collection<String> sourceModels = query.getResourceModels();

      for (SortCriterion sortCriterion : sort) {
         if (getPropertyTranslator(sortCriterion.getProperty(), sourceModels) != null) {
            return false;
         }
      }

      return true;
   }

   private List<String> translateSelect(Query query) {
      assert query != null;
      List<String> properties = query.getProperties();
      Collection<String> sourceModels = query.getResourceModels();
      // A LinkedHashSet keeps first-seen order and drops duplicates: if properties a and b both
      // translate to x, the select list sent is just [x], while translateResult still rebuilds
      // both a and b from it.
      Set<String> translatedSelect = new LinkedHashSet<>(properties.size());

      for (String property : properties) {
         String translatedProperty = translateSelectedProperty(property, sourceModels);

         translatedSelect.add(translatedProperty);
      }

      return new ArrayList<>(translatedSelect);
   }

   private Collection<String> translateModels(Query query) {
      assert query != null;
      Collection<String> models = query.getResourceModels();
      // Duplicates are dropped the same way, for instance when two source models translate to the
      // same model.
      Set<String> translatedModels = new LinkedHashSet<>(models.size());

      for (String model : models) {
         String translatedModel = translateModel(model);
         translatedModels.add(translatedModel);
      }

      return new ArrayList<>(translatedModels);
   }

   private String translateModel(String model) {
      assert model != null;
      // Models without a translator pass through unchanged.
      ModelTranslator translator = _translatorByModel.get(model);
      if (translator != null) {
         return translator.onModel(model);
      }

      return model;
   }

   private String translateSelectedProperty(String selectProperty, Collection<String> sourceModels) {
      assert selectProperty != null;
      assert sourceModels != null;
      // Lookup uses the original source models, not the translated ones, here and in every other
      // translate step.
      PropertyTranslator propertyTranslator = getPropertyTranslator(selectProperty, sourceModels);
      if (propertyTranslator == null) {
         return selectProperty;
      }
      String translation = propertyTranslator.onSelectedProperty(selectProperty);
      assert translation != null;
      return translation;
   }

   private Filter translateFilter(Query query) {
      assert query != null;
      Filter filter = query.getFilter();
      Collection<String> sourceModels = query.getResourceModels();

      if (filter == null) {
         return null;
      }

      // Predicates are translated one by one and keep their positions, and the original logical
      // operator is reused, so the rewritten predicates are combined the same way.
      List<PropertyPredicate> translatedCriteria = new ArrayList<>(filter.getCriteria().size());
      for (PropertyPredicate predicate : filter.getCriteria()) {
         translatedCriteria.add(translatePredicate(predicate, sourceModels));
      }

      return new Filter(translatedCriteria, filter.getOperator());
   }

   private PropertyPredicate translatePredicate(PropertyPredicate predicate, Collection<String> sourceModels) {
      assert predicate != null;
      assert sourceModels != null;
      PropertyTranslator propertyTranslator = getPropertyTranslator(predicate.getProperty(), sourceModels);
      if (propertyTranslator == null) {
         return predicate;
      }
      PropertyPredicate translation = propertyTranslator.onPropertyPredicate(predicate);
      assert translation != null;
      return translation;
   }

   private List<SortCriterion> translateSort(Query query) {
      assert query != null;
      List<SortCriterion> sortCriteria = query.getSortCriteria();
      Collection<String> sourceModels = query.getResourceModels();

      // Unlike the select list, sort criteria are not deduplicated; each keeps its position.
      List<SortCriterion> translatedCriteria = new ArrayList<>(sortCriteria.size());
      for (SortCriterion sortCriterion : sortCriteria) {
         translatedCriteria.add(translateSort(sortCriterion, sourceModels));
      }

      return translatedCriteria;
   }

   private SortCriterion translateSort(SortCriterion sortCriterion, Collection<String> sourceModels) {
      assert sortCriterion != null;
      assert sourceModels != null;
      PropertyTranslator propertyTranslator = getPropertyTranslator(sortCriterion.getProperty(), sourceModels);
      if (propertyTranslator == null) {
         return sortCriterion;
      }
      SortCriterion translation = propertyTranslator.onSortCriterion(sortCriterion);
      assert translation != null;
      return translation;
   }

   private ResultSet translateResult(ResultSet results, Query query) {
      assert results != null;
      assert query != null;

      List<String> properties = query.getProperties();
      Collection<String> sourceModels = query.getResourceModels();

      // Index map over the delegate's column names, so each row below can be read by property name
      // instead of by position.
      ResourceItemPropertyValueByNameViaIndexMap indexMap =
            new ResourceItemPropertyValueByNameViaIndexMap(results.getProperties());

      // Rows are rebuilt in the delegate's order, with one output row per input row.
      List<List<Object>> translatedItems = new ArrayList<>(results.getItems().size());
      for (ResourceItem resourceItem : results.getItems()) {
         PropertyByName propertyByName =
               new PropertyByNameBackedByResourceItem(resourceItem, indexMap);
         translatedItems.add(translateItem(propertyByName, properties, sourceModels));
      }

      // The result is labelled with the caller's original property names and keeps the delegate's
      // total count.
      return ResultSet.Builder
            .properties(properties)
            .items(translatedItems)
            .totalCount(results.getTotalCount())
            .build();
   }

   /**
    * Produces one value per originally requested property, in the requested order, even when
    * several of them were merged into one translated column.
    */
   private List<Object> translateItem(
         PropertyByName resultItem,
         List<String> properties,
         Collection<String> sourceModels) {
      assert resultItem != null;
      assert properties != null;
      assert sourceModels != null;

      List<Object> translatedValues = new ArrayList<>(properties.size());
      for (String property : properties) {
         Object translatedValue = translatePropertyValue(property, resultItem, sourceModels);
         translatedValues.add(translatedValue);
      }
      return translatedValues;
   }

   private Object translatePropertyValue(String property, PropertyByName resultItem, Collection<String> sourceModels) {
      assert property != null;
      assert resultItem != null;
      assert sourceModels != null;

      PropertyTranslator translator = getPropertyTranslator(property, sourceModels);
      // Untranslated properties are read straight from the delegate row under their own name.
      if (translator == null) {
         return resultItem.getValue(property);
      }

      // The translator gets access to the whole row, so it can build the value from whatever
      // translated columns it selected.
      Object translatedValue = translator.onPropertyValue(property, resultItem);
      return translatedValue;
   }

   /**
    * Special properties, as PropertyUtil defines them, are resolved only through the
    * ModelTranslators of the source models, and all other properties only through the by-name map;
    * null means no translation.
    */
   private PropertyTranslator getPropertyTranslator(String property, Collection<String> sourceModels) {
      assert property != null;
      assert sourceModels != null;
      if (PropertyUtil.isSpecialProperty(property)) {
         return getTranslatorForSpecialProperty(property, sourceModels);
      }

      return _translatorByProperty.get(property);
   }

   /**
    * Special properties are translated only by ModelTranslators configured to handle the specific special property.
    * @param specialProperty non-null string representing the name of a special property.
    * @param sourceModels the resource models that are relevant for the current operation.
    * @return Translator configured for the special property in one of the provided resource models.
    */
   private PropertyTranslator getTranslatorForSpecialProperty(String specialProperty, Collection<String> sourceModels) {
      assert specialProperty != null;
      assert sourceModels != null;

      // Models are tried in the collection's iteration order and the first non-null translator
      // wins, so with two translated models the earlier one decides.
      for (String model : sourceModels) {
         ModelTranslator translator = _translatorByModel.get(model);
         if (translator == null) {
            continue;
         }

         PropertyTranslator specialTranslator =
               translator.getTranslatorForSpecialProperty(model, specialProperty);
         if (specialTranslator != null) {
            return specialTranslator;
         }
      }

      return null;
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public QuerySchema getSchema() {
      // Only translators from the by-name map contribute schema entries; special-property
      // translators obtained from ModelTranslators add none.
      Map<String, QuerySchema.PropertyInfo> translatedProperties = new HashMap<>(_translatorByProperty.size());
      for (String property : _translatorByProperty.keySet()) {
         PropertyTranslator translator = _translatorByProperty.get(property);
         translatedProperties.put(property, translator.getPropertyInfo());
      }

      QuerySchema delegatedSchema = _delegate.getSchema();
      QuerySchema translatedSchema = QuerySchema.forProperties(translatedProperties);
      // The delegate's schema is combined with entries for every property name in the by-name map.
      return SchemaUtil.merge(delegatedSchema, translatedSchema);
   }
}
