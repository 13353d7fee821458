/*
 * Turns a constraint on related object types into model-key filters on the objects those related
 * objects point to. For each entry in the related-type map that has relationship properties, apply
 * selects those properties from the related objects matching that type's translation, flattens the
 * returned ids and groups their model keys by object type. The type is the fixed current object
 * type if one was given, otherwise it is derived from each id. Each group becomes an equality
 * predicate on "@modelKey". A group is dropped when its type's default model is unsupported or
 * cannot be looked up.
 */
package com.vmware.vise.data.adapters.core.translator;

import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.adapters.core.CoreQueryService;
import com.vmware.vise.data.adapters.core.ReferenceConverter;
import com.vmware.vise.data.adapters.core.RequestPropertyValidator;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functor to resolve a relationship constraint from the related types' side.
 *
 * Selects the relationship properties on the related objects matching the
 * given constraints, then turns the returned object ids into model key
 * filters grouped by object type.
 */
public final class InverseRelationshipResolver
      implements Function<CoreQueryService, Map<String, TranslationResult>> {

   private static final Logger _logger =
         LoggerFactory.getLogger(InverseRelationshipResolver.class);

   /**
    * The type of the current object type.
    */
   private final String _currentObjectType;

   private final RequestPropertyValidator _propertyValidator;
   private final CoreResourceModelResolver _resourceModelResolver;
   /**
    * Relationship property names keyed by the related type that holds them; a related type with no
    * entry here contributes no ids in apply.
    */
   private final Multimap<String, String> _relationshipsByRelatedType;
   /**
    * Maps resource type (CoreObjectType) to the constraint on that type which should
    * be converted to a modelKey constraint.
    */
   private final Map<String, TranslationResult> _relatedObjectsByType;

   /**
    * currentObjectType may be null; apply then derives each id's type from the id's own class.
    */
   public InverseRelationshipResolver(
         RequestPropertyValidator propertyValidator,
         CoreResourceModelResolver resourceModelResolver,
         String currentObjectType,
         Multimap<String, String> relationshipsByRelatedType,
         Map<String, TranslationResult> relatedObjectsByType) {

      _propertyValidator = propertyValidator;
      _resourceModelResolver = resourceModelResolver;
      _currentObjectType = currentObjectType;
      _relationshipsByRelatedType = relationshipsByRelatedType;
      _relatedObjectsByType = relatedObjectsByType;
   }

   @Override
   public Map<String, TranslationResult> apply(CoreQueryService service) {
      // Model keys of the related objects, grouped by object type
      TranslatorTools.Select select = new TranslatorTools.Select(
            "RelationalConstraint",
            _propertyValidator,
            _resourceModelResolver,
            service);
      // A HashMultimap keeps each model key once per type, so an object reached through several
      // related types or properties ends up once in its predicate.
      Multimap<String, String> moreRelatedObjects = HashMultimap.create();
      for (Map.Entry<String, TranslationResult> entry : _relatedObjectsByType.entrySet()) {
         String relatedObjectType = entry.getKey();
         Collection<String> relationshipsOnRelatedType =
               _relationshipsByRelatedType.get(relatedObjectType);
         // Selecting zero properties would yield no ids, so such a related type is skipped before
         // any query runs.
         if (relationshipsOnRelatedType.isEmpty()) {
            continue;
         }
         String[] properties = relationshipsOnRelatedType.toArray(
               new String[relationshipsOnRelatedType.size()]);
         // The related type's own translation result restricts which related objects are read.
         ResultSet queryResult = select.execute(relatedObjectType, entry.getValue(),
               properties);
         // For example, if one property column holds [a, null] and another holds [[a, b]], the
         // concatenated list [a, null, [a, b]] flattens to [a, b].
         List<Object> moreRelatedObjectIds =
               flattenForInclusionComparison(getProperties(queryResult, relationshipsOnRelatedType));
         _logger.trace("Inverse RelationalConstraint translated to set of object ids: {}",
               moreRelatedObjectIds);

         for (Object moreRelatedObjectId : moreRelatedObjectIds) {
            String modelId;
            // A non-null current object type overrides per-id type detection, so every id is
            // grouped under it.
            if (_currentObjectType != null) {
               modelId = _currentObjectType;
            } else if (moreRelatedObjectId instanceof ManagedObjectReference ||
                  moreRelatedObjectId instanceof URI) {
               modelId = ReferenceConverter.getResourceObjectType(moreRelatedObjectId);
            } else if (moreRelatedObjectId instanceof DynamicID) {
               modelId = ((DynamicID) moreRelatedObjectId).getType();
            } else {
               // An id of any other class cannot be typed and aborts the whole translation rather
               // than being skipped.
               throw new UnsupportedOperationException(
                     String.format("Unable to determine object type for: [%s] returned by: %s",
                           moreRelatedObjectId, relationshipsOnRelatedType));
            }
            String moreRelatedModelKey = ReferenceConverter.coreForeignKeyToModelKey(moreRelatedObjectId);
            moreRelatedObjects.put(modelId, moreRelatedModelKey);
         }
      }

      // Map of resource types to a translation result, which filters objects of
      // that type by a modelkey.
      Map<String, TranslationResult> predicatesOfType = new HashMap<>(moreRelatedObjects.keySet().size());
      // For example, keys k1 and k2 grouped under type T become one equality result on @modelKey
      // with values {k1, k2}.
      for (String type : moreRelatedObjects.keySet()) {
         TranslationResult translation =
               TranslatorTools.toEqualityPredicateResult(
                     "@modelKey",
                     moreRelatedObjects.get(type),
                     false);

         // do not add relationships for unsupported models
         if(type != null) {
            // A null type skips this check and is kept; for other types a lookup failure is logged
            // and the type is left out instead of failing the query.
            try {
               String defaultModel = _resourceModelResolver.getDefaultModel(type);
               if (!_propertyValidator.isModelSupported(defaultModel)) {
                  _logger.warn("Model '{}' extracted for type '{}' is not supported", defaultModel, type);
                  continue;
               }
            } catch (Exception e) {
               _logger.warn("Failed to retrieve model for type '{}'", type);
               continue;
            }
         }

         predicatesOfType.put(type, translation);
      }

      return predicatesOfType;
   }

   /**
    * Flattens property values into a list of distinct object ids: nulls are
    * skipped, collections and arrays are expanded one level.
    */
   private static List<Object> flattenForInclusionComparison(List<Object> columnValue) {
      assert columnValue != null;

      // A LinkedHashSet removes duplicate ids while keeping the order in which they were first
      // seen.
      Set<Object> values = new LinkedHashSet<>(columnValue.size());
      for (Object value : columnValue) {
         if (value == null) {
            continue;
         } else if (value instanceof Collection<?>) {
            values.addAll((Collection<?>) value);
         } else if (value.getClass().isArray()) {
            values.addAll(Arrays.asList((Object[]) value));
         } else {
            values.add(value);
         }
      }
      return new ArrayList<>(values);
   }

   /**
    * Concatenates the column values of every property in the order the names are iterated, without
    * removing nulls or duplicates; flattenForInclusionComparison does that.
    */
   private static List<Object> getProperties(ResultSet queryResult,
         Collection<String> propertyNames) {
      List<Object> result = new ArrayList<>();
      for (String propertyName : propertyNames) {
         List<Object> objects = ResultSetTable.getProperty(queryResult, propertyName);
         result.addAll(objects);
      }
      return result;
   }

}
