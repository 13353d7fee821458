/*
 * Set operations on resource models in which a model that AggregatedModelLookup lists as
 * aggregated stands for its set of child models, and any other model stands for itself.
 * Intersection and difference work on these sets, then replace the result with a single aggregated
 * model when that model's children equal the result exactly.
 */
package com.vmware.vise.data.adapters.core.translator;

import com.google.common.collect.Sets;
import com.vmware.cis.data.internal.provider.ext.aggregated.AggregatedModelLookup;

import java.util.Collections;
import java.util.Set;

final class AggregatedModelOps {
   private final AggregatedModelLookup _aggregatedModelLookup;

   public AggregatedModelOps(AggregatedModelLookup aggregatedModelLookup) {
      _aggregatedModelLookup = aggregatedModelLookup;
   }

   /**
    * Safe to call with aggregated and non-aggregated models.
    */
   public Set<String> decomposition(String model) {
      boolean isAggregatedModel =
            _aggregatedModelLookup.getAllAggregatedModels().contains(model);

      return isAggregatedModel
            ? _aggregatedModelLookup.getChildrenOfAggregatedModel(model)
            : Collections.singleton(model);
   }

   public Set<String> intersection(String lhsModel, String rhsModel) {
      // Equal models short-circuit to themselves, so an aggregated model intersected with itself
      // stays one aggregated model without any lookup.
      if (lhsModel.equals(rhsModel)) {
         return Collections.singleton(lhsModel);
      }

      Set<String> lhsDecomposition = decomposition(lhsModel);
      Set<String> rhsDecomposition = decomposition(rhsModel);

      Set<String> intersection = Sets.intersection(lhsDecomposition, rhsDecomposition);
      return tryCollapseToExistingAggregate(intersection);
   }

   public final Set<String> difference(String lhsMinuendModel, String rhsSubtrahendModel) {
      Set<String> lhsDecomposition = decomposition(lhsMinuendModel);
      Set<String> rhsDecomposition = decomposition(rhsSubtrahendModel);

      Set<String> difference = Sets.difference(lhsDecomposition, rhsDecomposition);
      return tryCollapseToExistingAggregate(difference);
   }

   /**
    * Example: if aggregate A has children {X, Y} and the computed set is {X, Y}, the result is
    * {A}. With no exact match the set is returned unchanged, and if several aggregates match, the
    * first in lookup order wins.
    */
   private Set<String> tryCollapseToExistingAggregate(Set<String> models) {
      for (String aggregatedModel : _aggregatedModelLookup.getAllAggregatedModels()) {
         Set<String> decomposition = _aggregatedModelLookup.getChildrenOfAggregatedModel(aggregatedModel);
         if (models.equals(decomposition)) {
            return Collections.singleton(aggregatedModel);
         }
      }

      return models;
   }
}
