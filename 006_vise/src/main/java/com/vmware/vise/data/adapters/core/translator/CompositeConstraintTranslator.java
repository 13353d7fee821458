package com.vmware.vise.data.adapters.core.translator;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.internal.provider.ext.aggregated.AggregatedModelLookup;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.adapters.core.CoreQueryService;
import com.vmware.vise.data.adapters.core.RequestPropertyValidator;
import com.vmware.vise.data.query.CompositeConstraint;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Translates a CompositeConstraint by translating each nested constraint and merging the
 * per-resource-type results under the composite's conjoiner. Nested composites are handled
 * recursively.
 */
final class CompositeConstraintTranslator implements
      ConstraintTranslator<CompositeConstraint>
{
   private final TranslatorResolver _translatorResolver;
   private final RequestPropertyValidator _requestPropertyValidator;
   private final AggregatedModelLookup _aggregatedModelLookup;
   private final CoreResourceModelResolver _resourceModelResolver;

   public CompositeConstraintTranslator(
         TranslatorResolver translatorResolver,
         RequestPropertyValidator requestPropertyValidator,
         AggregatedModelLookup aggregatedModelLookup,
         CoreResourceModelResolver resourceModelResolver)
   {
      _translatorResolver = translatorResolver;
      _requestPropertyValidator = requestPropertyValidator;
      _aggregatedModelLookup = aggregatedModelLookup;
      _resourceModelResolver = resourceModelResolver;
   }

   @Override
   public Map<String, TranslationResult> translate(CoreQueryService coreQueryService,
         CompositeConstraint compositeConstraint,
         Map<String, Object> parameters)
   {
      final Constraint[] nestedConstraints = compositeConstraint.nestedConstraints;
      // A null or empty nested array throws IllegalArgumentException here, so an empty composite
      // never means "match all" or "match nothing".
      Validate.notEmpty(nestedConstraints);
      // With one nested constraint the conjoiner has no effect, so the builder machinery and any
      // extra core queries are skipped.
      if (nestedConstraints.length == 1) {
         // simple forwarding if single constraint is defined
         Constraint nestedConstraint = nestedConstraints[0];
         // note that in very rare cases, nested could be equal to composite and there
         // is nothing wrong with that
         return _translatorResolver
               .getTranslator(nestedConstraint)
               .translate(coreQueryService, nestedConstraint, parameters);
      }

      // run all nested constraints
      final Map<String, HomogeneousResultBuilder.CompositeTranslationResult> compositeResults = translateCompositeConstraint(
            coreQueryService,
            compositeConstraint, parameters);

      // transform - produce DataService filters for all consumable resource types
      final Map<String, TranslationResult> result = new HashMap<>();
      for ( Map.Entry<String, HomogeneousResultBuilder.CompositeTranslationResult> entry :
            compositeResults.entrySet())
      {
         final String resourceType = entry.getKey();
         final HomogeneousResultBuilder.CompositeTranslationResult resultProto = entry.getValue();

         final TranslationResult translationResult;
         switch (resultProto.getOutcome())
         {
         // Unsatisfiable resource types are left out of the map instead of being mapped to an
         // empty result, as the ConstraintTranslator contract allows.
         case MatchesNothing: // skip
            continue;
         case MatchesAll:
            translationResult = TranslationResult.all();
            break;
         case Filter:
            // Filter outcomes may still need core queries here, one per predicate subtree, before
            // a flat filter can be produced.
            translationResult = translateExpression(
                  coreQueryService,
                  resourceType,
                  resultProto.getExpression());
            break;
         default:
            throw ResultNegationTransformer.unexpectedOutcome(resultProto.getOutcome());
         }
         result.put(resourceType, translationResult);
      }
      return result;
   }

   private Map<String, HomogeneousResultBuilder.CompositeTranslationResult>
   translateCompositeConstraint(
         CoreQueryService coreQueryService,
         CompositeConstraint compositeConstraint,
         Map<String, Object> parameters)
   {
      // create reduction machinery
      final HeterogeneousResultBuilder heterogeneousResultBuilder =
            HeterogeneousResultBuilder.forConjoiner(
                  compositeConstraint.conjoiner,
                  _requestPropertyValidator,
                  _aggregatedModelLookup);

      // run all nested constraints
      for (Constraint inputConstraint : compositeConstraint.nestedConstraints)
      {
         // Nested composites are expanded here rather than sent through the resolver. This way
         // their unreduced per-type results reach the builder instead of finished filters. The
         // single-constraint shortcut in translate does not apply at this level.
         if (inputConstraint instanceof CompositeConstraint)
         {
            final CompositeConstraint compositeInput = (CompositeConstraint) inputConstraint;
            final Map<String, HomogeneousResultBuilder.CompositeTranslationResult> result =
                  translateCompositeConstraint(coreQueryService, compositeInput, parameters);

            heterogeneousResultBuilder.addCompositeResults(result);
         }
         else
         {
            // forwarding to dispatcher, construct and optimize intermediate result
            final ConstraintTranslator<Constraint> translator = _translatorResolver
                  .getTranslator(inputConstraint);

            final Map<String, TranslationResult> translatorOutput = translator
                  .translate(coreQueryService, inputConstraint, parameters);

            heterogeneousResultBuilder.addResults(translatorOutput);
         }

      }

      // collect result for output
      final Map<String, HomogeneousResultBuilder> mutualExclusive = heterogeneousResultBuilder.build();
      // Each resource type gets its own builder and is reduced on its own.
      return runBuilders(mutualExclusive);
   }

   private Map<String, HomogeneousResultBuilder.CompositeTranslationResult>
   runBuilders(Map<String, HomogeneousResultBuilder> builders)
   {
      final Map<String, HomogeneousResultBuilder.CompositeTranslationResult> result = new HashMap<>();
      for (Map.Entry<String, HomogeneousResultBuilder> builderE : builders.entrySet())
      {
         final HomogeneousResultBuilder.CompositeTranslationResult ctr = builderE.getValue()
               .build();
         result.put(builderE.getKey(), ctr);
      }
      return result;
   }

   /**
    * Translate a predicate tree into a {@link TranslationResult}
    *
    * @param coreQueryService not null
    * @param resourceType     context resource type
    * @param predicateTree    not null
    * @return {@link TranslationResult} resulting from the composite conjoiner
    */
   private TranslationResult translateExpression(CoreQueryService coreQueryService,
         String resourceType,
         HomogeneousResultBuilder.PredicateTree predicateTree)
   {
      final LogicalOperator logicalConjunction = predicateTree.getOperator();
      if (predicateTree.getSubTrees().isEmpty())
      {
         // final level - take conjoiner and produce a filter
         return TranslationResult.filter(new Filter(predicateTree.getLeaves(), logicalConjunction));
      }

      // intermediate level - nested expressions, evaluate all of them first
      Set<Object> innerConjunctionObjectIds = null;
      for (HomogeneousResultBuilder.PredicateTree subTree : predicateTree.getSubTrees())
      {
         // Each subtree is reduced to concrete object ids, which may issue a core query per
         // subtree.
         final Collection<Object> subContentObjectIds = evaluateToObjectIdSet(
               coreQueryService,
               resourceType,
               subTree);

         if (innerConjunctionObjectIds == null)
         {
            // bootstrap - initial copy
            innerConjunctionObjectIds = new HashSet<>(subContentObjectIds);
         }
         else if (logicalConjunction == LogicalOperator.AND)
         {
            // Cut the shared space, in case AND conjoiner is specified.
            // We would like to produce filter, that will be returned to core service - this
            // filter should contain property predicates conjoined by logical operator from
            // the predicate tree, which contains them.
            // For example:
            // ((p1 = 'a1' AND p2 = 'a2') AND (p3 = 'a3' OR p4 = 'a4'))
            // should return all VMs that have property p1 with value 'a1',
            // p2 with value 'a2' and p3 or p4 should have values 'a3' or 'a4'.
            // But to do so, entire expression is evaluated starting from the 'innermost' level.
            // So, 1st recursive call - (p3 = 'a3' OR p4 = 'a4') will return the set
            // of appropriate ids and 2nd one - (p1 = 'a1' AND p2 = 'a2') - another set of ids.
            // And in order to construct a filter, which will be passed to UFAS layer,
            // the intersection of computed sets should be taken.
            innerConjunctionObjectIds.retainAll(subContentObjectIds);
         }
         else
         {
            // Place the union of the accumulated and the current sets in the accumulated set.
            // OR conjoiner acts with summary of underlying object ids.
            // In case property predicates are conjoined by OR, it is enough
            // to return only the accumulated set without any other predicates (properties),
            // e.g.:
            // ((p1 = 'a1' AND p2 = 'a2') OR (p3 = 'a3' AND p4 = 'a4'))
            // will return 'a1' | 'a2' as result of the 1st recursive call and
            // 'a3' | 'a4' as result of the 2nd one.
            // Obviously, that it is possible to unite them into one set:
            // ('a1' | 'a2' | 'a3' | 'a4')
            assert logicalConjunction == LogicalOperator.OR;
            innerConjunctionObjectIds.addAll(subContentObjectIds);
         }

         // Under AND, an empty intersection stays empty, so the remaining subtrees are never
         // evaluated and their queries are saved. Under OR, an empty set only adds nothing.
         if ( innerConjunctionObjectIds.isEmpty()
               && (logicalConjunction == LogicalOperator.AND)
               )
         {
            // short-circuit, the intersection is already empty
            return TranslationResult.empty();
         }
      }

      // Leaves and collected ids are joined with the tree's own operator. For example, an AND tree
      // with leaf p1 = 'a1' and subtree ids {k1, k2} gives p1 = 'a1' AND an equality predicate on
      // @modelKey over {k1, k2}.
      final ClauseReducer clauseReducer = new ClauseReducer(predicateTree.getOperator());
      // all primitive leaves must participate
      clauseReducer.addAll(predicateTree.getLeaves());

      // an empty key set is only possible for disjunctions
      assert !innerConjunctionObjectIds.isEmpty()
            || logicalConjunction == LogicalOperator.OR;

      // no keys == no constraint is imposed
      // otherwise the constraint is based on the keys collected from the sub trees
      if (!innerConjunctionObjectIds.isEmpty())
      {
         clauseReducer.add(TranslatorTools.toEqualityPredicate(
               "@modelKey",
               innerConjunctionObjectIds,
               false));
      }

      List<PropertyPredicate> containingFilterPredicates = clauseReducer.getEquivalent();

      if (containingFilterPredicates == null)
      {
         // Check if the clause reducer is forced to unsatisfiable state.
         // If the predicate tree is conjoined by AND - then there is no point
         // to return filter and in fact it is possible to return TranslationResult.empty.
         // But if the predicate tree is conjoined by OR - then TranslationResult.all()
         // should be returned.
         if (logicalConjunction == LogicalOperator.AND)
         {
            return TranslationResult.empty();
         }
         else
         {
            assert logicalConjunction == LogicalOperator.OR;
            return TranslationResult.all();
         }
      }
      // Construct a filter having the top level logical conjunction and its content
      final Filter filter = new Filter(
            containingFilterPredicates,
            predicateTree.getOperator());
      return TranslationResult.filter(filter);
   }

   /**
    * Evaluates predicate tree into collection of object ids
    * @param coreQueryService not null
    * @param resourceType     not null, context resource type
    * @param predicateTree    not null
    * @return collection of object ids matched by the predicate tree
    */
   private Collection<Object> evaluateToObjectIdSet(CoreQueryService coreQueryService,
         String resourceType,
         HomogeneousResultBuilder.PredicateTree predicateTree)
   {
      // The subtree is translated first so that a plain @modelKey key set can be read directly
      // without a query.
      final TranslationResult translationResult = translateExpression(
            coreQueryService,
            resourceType,
            predicateTree);

      // single object id property, it is possible to optimize this method with
      // the tryGetKeysFromModelKeySet and do not issue additional requests UFAS
      final Collection<Object> quickKeySet = TranslatorTools
            .tryGetKeysFromModelKeySet(translationResult);
      if (quickKeySet != null)
      {
         // get appropriate keys collection
         return quickKeySet;
      }

      // heavy path, possibility of range
      TranslatorTools.Select selectIds = new TranslatorTools.Select(
            CompositeConstraint.class.getSimpleName(),
            _requestPropertyValidator,
            _resourceModelResolver,
            coreQueryService);

      // This issues a core select of @modelKey for resourceType, restricted by the subtree's
      // translation result.
      return ResultSetTable.getKeys(selectIds.execute(
            resourceType,
            translationResult,
            "@modelKey"));
   }

}
