/*
 * Translates a forward relational constraint into a result for the source type, built from the
 * related objects' translation results, which are keyed by model type. The keys of the related
 * objects are pooled into one set of core foreign keys. Related types that are aggregated models,
 * or whose keys can't be read directly from their result, are queried for "@modelKey" and "@type".
 * The pooled keys then become an equality predicate on the relationship property when that
 * property is filterable. Otherwise every source object is selected and matched on the client
 * side, unless the strict-mode query option is Boolean.TRUE, in which case an exception is thrown.
 */
package com.vmware.vise.data.adapters.core.translator;

import com.google.common.base.Function;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.internal.provider.ext.aggregated.AggregatedModelLookup;
import com.vmware.vise.data.adapters.core.CoreQueryService;
import com.vmware.vise.data.adapters.core.ReferenceConverter;
import com.vmware.vise.data.adapters.core.RequestPropertyValidator;
import com.vmware.vise.data.query.QueryOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a forward relationship constraint.
 */
public final class ForwardRelationshipResolver
      implements Function<CoreQueryService, Map<String, TranslationResult>> {
   private static final Logger
         _logger = LoggerFactory.getLogger(ForwardRelationshipResolver.class);

   private final AggregatedModelLookup _aggregatedModelLookup;
   private final RequestPropertyValidator _propertyValidator;
   private final CoreResourceModelResolver _resourceModelResolver;
   private final String _sourceType;
   private final String _relationshipProperty;
   /**
    * Translated constraints on the related side, keyed by model type; an entry whose outcome is
    * MatchesNothing adds no keys.
    */
   private final Map<String, TranslationResult> _relatedObjectsByType;
   /**
    * May be null; it is read only for the strict-mode flag.
    */
   private final Map<String, Object> _queryOptions;

   /**
    * @param model_lookup          Model lookup
    * @param propertyValidator     Property validator
    * @param resourceModelResolver Resource model resolver
    * @param sourceType            The subject object type.
    * @param relationshipProperty  Describes the relationship to the related objects.
    * @param relatedObjectsByType  The translation results for the related objects, keyed by
    *                              their model type.
    * @param queryOptions          query options
    */
   public ForwardRelationshipResolver(AggregatedModelLookup model_lookup,
         RequestPropertyValidator propertyValidator,
         CoreResourceModelResolver resourceModelResolver,
         String sourceType,
         String relationshipProperty,
         Map<String, TranslationResult> relatedObjectsByType,
         Map<String, Object> queryOptions) {

      _aggregatedModelLookup = model_lookup;
      _propertyValidator = propertyValidator;
      _resourceModelResolver = resourceModelResolver;
      _sourceType = sourceType;
      _relationshipProperty = relationshipProperty;
      _relatedObjectsByType = relatedObjectsByType;
      _queryOptions = queryOptions;
   }

   @Override
   public Map<String, TranslationResult> apply(CoreQueryService service) {
      final TranslationResult result;

      // When the relationship property can't be selected, no entry is produced for the source type
      // at all, rather than an entry holding an empty result.
      if (! _propertyValidator.canSelectByProperty(_relationshipProperty)) {
         return Collections.emptyMap();

      } else {
         result = translateSupportedRelationship(service);

         return Collections.singletonMap(_sourceType, result);
      }
   }
   
   public TranslationResult translateSupportedRelationship(CoreQueryService service) {
      // One select helper, labelled "RelationalConstraint", serves every related type that needs a
      // query in the loop below.
      TranslatorTools.Select selectHelper = new TranslatorTools.Select(
            "RelationalConstraint", _propertyValidator, _resourceModelResolver, service);

      // The foreign key kind comes from the relationship property alone, so every key added to the
      // set is converted the same way.
      ReferenceConverter.CoreForeignKeyType foreignKeyType =
            ReferenceConverter.getForeignKeyType(_relationshipProperty);

      // Keys from all related types go into one set, so a key reached through several types counts
      // once.
      Set<Object> keys = new HashSet<Object>();

      for (Map.Entry<String, TranslationResult> entry : _relatedObjectsByType.entrySet()) {
         final String aggregateModel = entry.getKey();
         final TranslationResult translatedValue = entry.getValue();
         Collection<Object> foreignKeys;

         // A related side that matches nothing adds no keys and is not queried. Aggregated models
         // are always queried, because their items carry their own concrete types. Other types are
         // queried only when their keys can't be read directly from the result's model key set.
         if (translatedValue.getOutcome() == TranslationResult.Outcome.MatchesNothing) {
            continue;
         } else if (_aggregatedModelLookup.getAllAggregatedModels()
               .contains(aggregateModel) ||
                     (foreignKeys = TranslatorTools.tryGetKeysFromModelKeySet(translatedValue)) == null) {
            // Select the keys and the actual types of the related objects.

            ResultSet results =
                  selectHelper.execute(aggregateModel, translatedValue, "@modelKey", "@type");

            // Keys and types are read positionally from the same result set, so item i's key is
            // paired with item i's type.
            List<Object> objectKeys = ResultSetTable.getKeys(results);
            List<Object> objectTypes =
                  ResultSetTable.getProperty(results, "@type");

            // A length mismatch would pair keys with the wrong types, so it fails instead.
            if (objectKeys.size() != objectTypes.size()) {
               throw new IllegalStateException(
                     String.format("Internal error: %s not returned for all items in the result.",
                           "@type"));
            }

            // For example, keys [k1, k2] with types [T1, T2] add toCoreForeignKey(kind, k1, "T1")
            // and toCoreForeignKey(kind, k2, "T2").
            for (int i = 0; i < objectKeys.size(); i++) {
               Object foreignKey = ReferenceConverter.toCoreForeignKey(foreignKeyType,
                     objectKeys.get(i), (String) objectTypes.get(i));

               keys.add(foreignKey);
            }
         } else {
            // It is a simple type, where the relationship property must refer to
            // our objects.

            for (Object key : foreignKeys) {
               // No query was made here, so the related model name itself is used as the type of
               // every key.
               Object foreignKey =
                     ReferenceConverter.toCoreForeignKey(foreignKeyType, key, aggregateModel);
               keys.add(foreignKey);
            }
         }
      }

      final TranslationResult result;

      // If the property is filterable, one equality predicate over all pooled keys is produced;
      // otherwise matching falls back to the client side.
      if (_propertyValidator.canFilterByProperty(_relationshipProperty)) {
         result = TranslatorTools.toEqualityPredicateResult(_relationshipProperty, keys,
               /* negateResult = */ false);
      } else {
         // Select the relationship property and match by all keys.

         result = filterAtClientSide(service, keys);
      }

      return result;
   }

   private TranslationResult filterAtClientSide(CoreQueryService service,
         Set<Object> keys) {
      // In strict mode this fails instead of loading every source object.
      if (isClientSideFilteringDisabled()) {
         throw new UnsupportedOperationException(
               "Cannot filter by non-filterable property: " +
                     _relationshipProperty);
      }

      _logger.warn(
            "Forward RelationalConstraint with relation = {} will be evaluated client-side because the relationship property is " +
                  "not filterable.", _relationshipProperty);

      ResultSet result = selectRelationshipForFiltering(service);

      List<String> resultProperties = result.getProperties();

      // Item values are positional, so this index locates the relationship value within each
      // item's value list.
      int relationshipPropertyIndex = resultProperties.indexOf(_relationshipProperty);

      // If the relationship property is absent from the selected result, an empty result is
      // returned.
      if (relationshipPropertyIndex == -1) {
         return TranslationResult.empty();
      }

      List<ResourceItem> items = result.getItems();

      List<Object> selectedObjects = new ArrayList<Object>(items.size());

      for (ResourceItem item : items) {
         List<?> propertyValues = item.getPropertyValues();

         Object relationshipValue = propertyValues.get(relationshipPropertyIndex);

         // An item is kept when its value shares at least one key with the set; for example, a
         // value [a, b] against the keys {b} matches.
         if (containsAny(relationshipValue, keys)) {
            selectedObjects.add(item.getKey());
         }
      }

      // The matches are expressed as equality on "@modelKey", so the caller filters by the
      // selected items' identities.
      TranslationResult translatedResult = TranslatorTools.toEqualityPredicateResult(
            "@modelKey", selectedObjects, /* negateResult = */ false);

      return translatedResult;
   }

   private boolean containsAny(Object relationshipValue, Set<Object> keys) {
      boolean result;

      // A null relationship value never matches.
      if (relationshipValue == null) {
         result = false;
      } else {
         result = CollectionUtils.containsAny(keys, toCollection(relationshipValue));
      }

      return result;
   }

   private ResultSet selectRelationshipForFiltering(CoreQueryService service) {
      final ResultSet result;
      String operationName = String.format("RelationalConstraint %s client-side",
            _relationshipProperty);

      TranslatorTools.Select selectHelper = new TranslatorTools.Select(
            operationName, _propertyValidator, _resourceModelResolver, service);

      // TranslationResult.all() selects every object of the source type, so the cost grows with
      // that type's size.
      result = selectHelper.execute(_sourceType, TranslationResult.all(),
            "@modelKey", _relationshipProperty);

      return result;
   }

   /**
    * @param value An object or a collection/array of objects.
    *
    * @return If the value is a collection, it returns the value. If it is an array, it returns
    *                a list view of it. Otherwise, it returns a collection, where the value is the
    *                only element.
    */
   private static Collection<?> toCollection(Object value) {
      final Collection<?> result;

      if (value instanceof Collection<?>) {
         result = (Collection<?>) value;
      } else if (value.getClass()
            .isArray()) {
         // Arrays.asList gives a fixed-size list backed by the array, so no elements are copied.
         result = Arrays.asList((Object[]) value);
      } else {
         result = Collections.singleton(value);
      }

      return result;
   }

   private boolean isClientSideFilteringDisabled() {
      // Without options, strict mode is off and client-side filtering is allowed.
      if (_queryOptions == null) {
         return false;
      }

      // The option is looked up by enum name, and only Boolean.TRUE enables strict mode.
      Object optionValue = _queryOptions.get(
            QueryOption.VISE_TO_RISE_TRANSLATOR_STRICT_MODE.name());
      return Boolean.TRUE.equals(optionValue);
   }
}
