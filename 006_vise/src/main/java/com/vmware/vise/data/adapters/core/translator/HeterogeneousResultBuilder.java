/*
 * Combines per-model-type translation results from several subconstraints into per-type
 * HomogeneousResultBuilders, following a conjoiner. forConjoiner picks the strategy: AND or null
 * gives intersection, OR gives union, and EXCEPT gives difference. Callers call addResults or
 * addCompositeResults one or more times and then call build. Types may be aggregated models whose
 * root types overlap. AggregatedModelOps supplies the decomposition, intersection and difference
 * of types, and toChildModelResult re-expresses a result in a child type so results of overlapping
 * types can be combined. Union keeps one OR builder per type and groups related types at build
 * time; the two mergers replace their map on every add after the first.
 */
package com.vmware.vise.data.adapters.core.translator;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.internal.provider.ext.aggregated.AggregatedModelLookup;
import com.vmware.vise.data.adapters.core.RequestPropertyValidator;
import com.vmware.vise.data.adapters.core.translator.HomogeneousResultBuilder.CompositeTranslationResult;
import com.vmware.vise.data.query.Conjoiner;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Builds a translation result from TranslationResult or heterogeneous CompositeTranslationResult.
 */
abstract class HeterogeneousResultBuilder {
   /**
    * Read only when creating the AggregateModelResultTransformer in toChildModelResult.
    */
   private final RequestPropertyValidator _propertyValidator;

   /**
    * Supplies the type algebra (decomposition, intersection, difference) that every subclass uses
    * to relate overlapping types.
    */
   protected final AggregatedModelOps _aggregatedModelOps;

   /**
    * Returns a builder for the specified conjoiner.
    *
    * @param conjoiner One of the AND, OR, EXCEPT or null (= AND).
    * @param propertyValidator The property validator.
    * @param aggregatedModelLookup The model lookup.
    *
    * @return A builder instance.
    */
   public static HeterogeneousResultBuilder forConjoiner(
         Conjoiner conjoiner,
         RequestPropertyValidator propertyValidator,
         AggregatedModelLookup aggregatedModelLookup) {

      // A missing conjoiner is treated as AND.
      if (conjoiner == null) {
         return new IntersectionBuilder(propertyValidator, aggregatedModelLookup);
      }

      switch (conjoiner) {
         case AND:
            return new IntersectionBuilder(propertyValidator, aggregatedModelLookup);

         case OR:
            return new UnionBuilder(propertyValidator, aggregatedModelLookup);

         case EXCEPT:
            return new DifferenceBuilder(propertyValidator, aggregatedModelLookup);

         default:
            throw new UnsupportedOperationException("Unsupported conjoiner: " + conjoiner);
      }
   }

   /**
    * Adds a map of composite results.
    *
    * @param modelTypeToTranslationResultMap A map from ModelType to CompositeTranslationResult.
    *
    * @return this builder, for chaining.
    */
   public final HeterogeneousResultBuilder addCompositeResults(
         Map<String, CompositeTranslationResult> modelTypeToTranslationResultMap) {
      // Both public adders feed the same generic add; the concrete builder decides how the new map
      // combines with what it already holds.
      add(modelTypeToTranslationResultMap);

      return this;
   }

   /**
    * Adds a map of results.
    *
    * @param aggregateTypeToTranslationResultMap A map from ModelType to TranslationResult.
    *
    * @return this builder, for chaining.
    */
   public final HeterogeneousResultBuilder addResults(
         Map<String, TranslationResult> aggregateTypeToTranslationResultMap) {
      add(aggregateTypeToTranslationResultMap);

      return this;
   }

   /**
    * Builds the translation result.
    *
    * @return A map from type to the result builder for that type.
    */
   abstract public Map<String, HomogeneousResultBuilder> build();

   /**
    * Adds a map of results.
    *
    * @param aggregateTypeToTranslationResultMap A map from ModelType to TranslationResult or CompositeTranslationResult.
    * @param <T>                                 TranslationResult or CompositeTranslationResult.
    */
   abstract protected <T> void add(Map<String, T> aggregateTypeToTranslationResultMap);

   /**
    * Protected, so instances come only from the nested strategies returned by forConjoiner.
    */
   protected HeterogeneousResultBuilder(RequestPropertyValidator propertyValidator,
         AggregatedModelLookup aggregatedModelLookup) {
      _propertyValidator = propertyValidator;
      _aggregatedModelOps = new AggregatedModelOps(aggregatedModelLookup);
   }

   /**
    * OR of result maps: each added result goes into its own type's builder, so the order of adds
    * doesn't matter, and overlaps between types are resolved only in build.
    */
   private static final class UnionBuilder extends HeterogeneousResultBuilder {
      // The key is the model type.
      private final Map<String, HomogeneousResultBuilder> _resultBuildersByType =
            new HashMap<String, HomogeneousResultBuilder>();

      public UnionBuilder(RequestPropertyValidator propertyValidator,
            AggregatedModelLookup aggregatedModelLookup) {
         super(propertyValidator, aggregatedModelLookup);
      }

      /**
       * Two distinct types are related when their decompositions share a root type; the type's own
       * key is skipped.
       */
      private boolean hasRelatedTypeInResult(String type) {
         for (String typeInResult : _resultBuildersByType.keySet()) {
            if (!type.equals(typeInResult) &&
                  typesAreRelated(type, typeInResult)) {

               return true;
            }
         }

         return false;
      }

      @Override
      protected final <T> void add(Map<String, T> aggregateTypeToTranslationResultMap) {
         for (Map.Entry<String, T> entry : aggregateTypeToTranslationResultMap.entrySet()) {
            String type = entry.getKey();
            T translationResult = entry.getValue();

            // Repeated adds for the same type are ORed into one builder.
            HomogeneousResultBuilder builder = _resultBuildersByType.get(type);
            if (builder == null) {
               builder = new HomogeneousResultBuilder(LogicalOperator.OR);
               _resultBuildersByType.put(type, builder);
            }

            addToBuilder(builder, translationResult);
         }
      }

      @Override
      public final Map<String, HomogeneousResultBuilder> build() {
         // Output map keyed by result type. Types without related types in the result are
         // copied as they are; related types are combined per root type.

         final Map<String, HomogeneousResultBuilder> results = new LinkedHashMap<String, HomogeneousResultBuilder>();

         // Types split by root type.

         SetMultimap<String, Map.Entry<String, HomogeneousResultBuilder>> rootTypes = HashMultimap.create();

         for (Map.Entry<String, HomogeneousResultBuilder> entry : _resultBuildersByType.entrySet()) {
            final String type = entry.getKey();

            // A type that overlaps another type in the result is filed under each of its root
            // types; a type with no overlap is passed through unchanged.
            if (hasRelatedTypeInResult(type)) {
               Iterable<String> rootTypesOfType = _aggregatedModelOps.decomposition(type);
               for (String rootType : rootTypesOfType) {
                  rootTypes.put(rootType, entry);
               }
            } else {
               results.put(type, entry.getValue());
            }
         }

         for (Map.Entry<String, Collection<Map.Entry<String, HomogeneousResultBuilder>>> entry :
               rootTypes.asMap().entrySet()) {

            // For each root type, every related entry filed there is converted to that root type
            // and ORed. For example, A with roots {X, Y} and B with roots {Y} give X = A and Y = A
            // OR B.
            String rootTypeOfChildren = entry.getKey();
            HomogeneousResultBuilder compositeBuilder =
                  new HomogeneousResultBuilder(LogicalOperator.OR);

            for (Map.Entry<String, HomogeneousResultBuilder> entryInComposite : entry.getValue()) {
               String entryType = entryInComposite.getKey();
               // An entry filed under several root types has its builder built once per root type.
               CompositeTranslationResult childModelResult = toChildModelResult(
                     entryInComposite.getValue().build(),  entryType, rootTypeOfChildren);
               compositeBuilder.add(childModelResult);
            }
            results.put(rootTypeOfChildren, compositeBuilder);
         }

         return results;
      }
   }

   /**
    * AND and EXCEPT share this life cycle: the first add seeds the map, and each later add passes
    * it to mergeWith, which replaces the map.
    */
   private abstract static class Merger extends HeterogeneousResultBuilder {
      // The key must be a valid ModelType that can either fully contain, be inside or partially
      // intersect with the key of any other element.
      protected Map<String, HomogeneousResultBuilder> _resultBuildersByType = null;

      public Merger(RequestPropertyValidator propertyValidator,
            AggregatedModelLookup aggregatedModelLookup) {
         super(propertyValidator, aggregatedModelLookup);
      }

      @Override
      public final Map<String, HomogeneousResultBuilder> build() {
         // Before any add, build returns an empty map; otherwise it returns a read-only view of
         // the current map.
         return (_resultBuildersByType == null)
               ? Collections.<String, HomogeneousResultBuilder>emptyMap()
               : Collections.unmodifiableMap(_resultBuildersByType);
      }

      @Override
      protected final <T> void add(Map<String, T> aggregateTypeToTranslationResultMap) {
         // A null map means nothing has been added yet. An empty first map still seeds a non-null
         // map, so later adds go to mergeWith.
         if (_resultBuildersByType == null) {
            bootstrapFrom(aggregateTypeToTranslationResultMap);
         } else {
            mergeWith(aggregateTypeToTranslationResultMap);
         }
      }

      private <T> void bootstrapFrom(Map<String, T> aggregateTypeToTranslationResultMap) {
         _resultBuildersByType = new HashMap<String, HomogeneousResultBuilder>();

         for (Map.Entry<String, T> entry : aggregateTypeToTranslationResultMap.entrySet()) {
            String type = entry.getKey();
            T translationResult = entry.getValue();

            // Each type of the first map gets its own AND builder seeded with that result.
            HomogeneousResultBuilder builder =
                  new HomogeneousResultBuilder(LogicalOperator.AND);
            addToBuilder(builder, translationResult);
            _resultBuildersByType.put(type, builder);
         }
      }

      protected abstract <T> void mergeWith(Map<String, T> aggregateTypeToTranslationResultMap);
   }

   /**
    * AND of result maps: only the parts that are common to both an existing type and a new type
    * survive a merge.
    */
   private static final class IntersectionBuilder extends Merger {
      public IntersectionBuilder(RequestPropertyValidator propertyValidator,
            AggregatedModelLookup aggregatedModelLookup) {
         super(propertyValidator, aggregatedModelLookup);
      }

      @Override
      protected <T> void mergeWith(Map<String, T> aggregateTypeToTranslationResultMap) {
         // The new map starts empty, so an existing type that shares no part with any new type
         // drops out of the result.
         Map<String, HomogeneousResultBuilder> newResultBuildersByType = new HashMap<String, HomogeneousResultBuilder>();

         for (Map.Entry<String, HomogeneousResultBuilder> entry : _resultBuildersByType.entrySet()) {
            String existingType = entry.getKey();
            HomogeneousResultBuilder existingResults = entry.getValue();

            for (Map.Entry<String, T> newEntry : aggregateTypeToTranslationResultMap.entrySet()) {
               String newType = newEntry.getKey();

               // A null type key in the added map fails here instead of surfacing later.
               Validate.notNull(newType, "Internal error: null key in the <Type -> TranslationResult> map.");

               // When the types are identical, the new result is ANDed straight into the existing
               // builder, with no conversion.
               if (newType.equals(existingType)) {
                  // Just add the result set to existing.

                  addToBuilder(existingResults, newEntry.getValue());
                  newResultBuildersByType.put(newType, existingResults);
                  continue;
               }

               // Find all possible common types and intersect all of them.

               Iterable<String> intersectionTypes =
                     _aggregatedModelOps.intersection(existingType, newType);

               // For each type that the ops report as common to both sides, both results are
               // converted to that type and ANDed in a fresh builder.
               for (String intersectionType : intersectionTypes) {
                  HomogeneousResultBuilder intersectionBuilder =
                        new HomogeneousResultBuilder(LogicalOperator.AND);

                  CompositeTranslationResult existingResultInIntersectionType =
                        toChildModelResult(existingResults.build(), existingType, intersectionType);
                  T newResultInIntersectionType =
                        toChildModelResult(newEntry.getValue(), newType, intersectionType);

                  addToBuilder(intersectionBuilder, existingResultInIntersectionType);
                  addToBuilder(intersectionBuilder, newResultInIntersectionType);

                  // put replaces any builder that an earlier pair stored under the same
                  // intersection type during this merge.
                  newResultBuildersByType.put(intersectionType, intersectionBuilder);
               }
            }
         }

         _resultBuildersByType = newResultBuildersByType;
      }
   }

   /**
    * EXCEPT: each later map is subtracted from the current one. Parts of an existing type outside
    * every subtracted type keep the existing result, and overlapping parts get the existing result
    * AND NOT the subtracted result.
    */
   private static final class DifferenceBuilder extends Merger {
      public DifferenceBuilder(RequestPropertyValidator propertyValidator,
            AggregatedModelLookup aggregatedModelLookup) {
         super(propertyValidator, aggregatedModelLookup);
      }

      @Override
      protected <T> void mergeWith(Map<String, T> newResults) {
         // Subtracting nothing leaves the current map unchanged.
         if (newResults.isEmpty()) {
            return;
         }

         Map<String, HomogeneousResultBuilder> newResultBuildersByType = new HashMap<String, HomogeneousResultBuilder>();
         Set<String> subtractedTypes = newResults.keySet();

         for (Map.Entry<String, HomogeneousResultBuilder> entry : _resultBuildersByType.entrySet()) {
            String existingType = entry.getKey();
            // Collects the pieces of this one existing type: difference parts carry only the
            // existing result, and intersection parts also carry the negated subtracted results.
            Map<String, HomogeneousResultBuilder> buildersForExistingType =
                  new HashMap<String, HomogeneousResultBuilder>();

            // An existing type that shares no root type with any subtracted type is carried over
            // under its own key.
            if (!typesIsRelatedToAnyOf(existingType, subtractedTypes)) {
               // This type is unrelated to all of the rhs types, copy it.

               newResultBuildersByType.put(existingType,
                     _resultBuildersByType.get(existingType));
            }

            // Find all possible common types.

            for (Map.Entry<String, T> subtractedResults : newResults.entrySet()) {
               String subtractedType = subtractedResults.getKey();

               // Types that share no root type have no common objects, so there is nothing to
               // subtract.
               if (!typesAreRelated(existingType, subtractedType)) {
                  // Types are disjoint.

                  continue;
               }

               Iterable<String> differenceTypes =
                     _aggregatedModelOps.difference(existingType, subtractedType);

               // Parts of the existing type that are not covered by the subtracted type
               // keep the existing result.

               for (String differenceType : differenceTypes) {
                  // A part already restricted by an earlier subtracted type keeps its builder.
                  if (buildersForExistingType.containsKey(differenceType)) {
                     // A piece already created for an earlier subtracted type keeps its builder,
                     // so negations added to it earlier are not lost.
                     continue;
                  }

                  HomogeneousResultBuilder differenceBuilder =
                        new HomogeneousResultBuilder(LogicalOperator.AND);

                  CompositeTranslationResult lhsInDifferenceType =
                        toChildModelResult(entry.getValue().build(), existingType, differenceType);

                  differenceBuilder.add(lhsInDifferenceType);

                  buildersForExistingType.put(differenceType, differenceBuilder);
               }

               Iterable<String> intersectionTypes =
                     _aggregatedModelOps.intersection(existingType, subtractedType);

               // If an earlier subtracted type already made a builder for this piece, the new
               // negation is appended. The piece then becomes existing AND NOT r1 AND NOT r2.
               for (String intersectionType : intersectionTypes) {
                  HomogeneousResultBuilder differenceBuilder =
                        buildersForExistingType.get(intersectionType);
                  if (differenceBuilder == null) {
                     differenceBuilder = new HomogeneousResultBuilder(LogicalOperator.AND);

                     CompositeTranslationResult lhsInDifferenceType =
                           toChildModelResult(entry.getValue().build(), existingType, intersectionType);
                     differenceBuilder.add(lhsInDifferenceType);
                  }
                  T rhsInDifferenceType =
                        toChildModelResult(subtractedResults.getValue(), subtractedType, intersectionType);

                  // The subtracted side is negated before it is ANDed, which turns this AND
                  // builder into a set difference.
                  differenceBuilder.add(negateResult(rhsInDifferenceType));

                  buildersForExistingType.put(intersectionType, differenceBuilder);
               }
            }

            // Only pieces of the existing type are added; an unrelated type was copied above and
            // produces no pieces.
            newResultBuildersByType.putAll(buildersForExistingType);
         }

         _resultBuildersByType = newResultBuildersByType;
      }

      /**
       * True when the type shares a root type with at least one type in the set; false for an
       * empty set.
       */
      private boolean typesIsRelatedToAnyOf(String type, Set<String> subtypes) {
         for (String otherType : subtypes) {
            if (typesAreRelated(type, otherType)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Relatedness means overlapping decompositions; a type whose decomposition is not empty is
    * related to itself.
    */
   protected final boolean typesAreRelated(String type1, String type2) {
      Set<String> decomposition1 = _aggregatedModelOps.decomposition(type1);
      Set<String> decomposition2 = _aggregatedModelOps.decomposition(type2);
      // Sets.intersection returns a view, and only its emptiness is checked.
      Set<String> common = Sets.intersection(decomposition1, decomposition2);

      return !common.isEmpty();
   }

   /**
    * Converts a TranslationResult or CompositeTranslationResult to a result in one of its children model types.
    */
   protected final <T> T toChildModelResult(T translationResult,
         String aggregateType, String childType) {

      // Dispatch is on the runtime class, so the result has the same kind as the input and the
      // unchecked cast holds.
      if (translationResult instanceof TranslationResult) {
         return (T) new AggregateModelResultTransformer(_propertyValidator)
               .toChildModelResult((TranslationResult) translationResult, aggregateType, childType);
      }

      if (translationResult instanceof CompositeTranslationResult) {
         return (T) new AggregateModelResultTransformer(_propertyValidator)
               .toChildModelResult((CompositeTranslationResult) translationResult, aggregateType, childType);
      }

      // Null and any other class are rejected.
      throw new IllegalStateException(
            String.format("BUG: toChildModelResult: unsupported type %s.",
                  (translationResult == null) ? null : translationResult.getClass().getName()));
   }

   /**
    * Whatever the kind of the input, the negation is always returned as a
    * CompositeTranslationResult.
    */
   protected static <T> CompositeTranslationResult negateResult(T translationResult) {
      CompositeTranslationResult result;

      if (translationResult instanceof TranslationResult) {
         result = ResultNegationTransformer.negateResult((TranslationResult) translationResult);
      } else if (translationResult instanceof CompositeTranslationResult) {
         result = ResultNegationTransformer.negateResult((CompositeTranslationResult) translationResult);
      } else {
         throw new IllegalStateException(
               String.format("BUG: cannot negate result of type %s.",
                     (translationResult == null) ? null : translationResult.getClass().getName()));
      }

      return result;
   }

   /**
    * Routes both result kinds to the matching builder overload; null and any other class are
    * rejected.
    */
   protected static <T> void addToBuilder(HomogeneousResultBuilder builder, T translationResult) {
      if (translationResult instanceof TranslationResult) {
         builder.add((TranslationResult) translationResult);
      } else if (translationResult instanceof CompositeTranslationResult) {
         builder.add((CompositeTranslationResult) translationResult);
      } else {
         throw new IllegalStateException(
               String.format("BUG: cannot add %s to CompositeResultBuilder.",
                     (translationResult == null) ? null : translationResult.getClass().getName()));
      }
   }
}
