package com.vmware.vise.data.adapters.core.translator;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.internal.util.PropertyUtil;
import com.vmware.cis.data.internal.util.QualifiedProperty;
import com.vmware.vise.data.adapters.core.RequestPropertyValidator;
import com.vmware.vise.data.adapters.core.translator.HomogeneousResultBuilder.CompositeTranslationResult;
import com.vmware.vise.data.adapters.core.translator.HomogeneousResultBuilder.PredicateTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows to "translate" a given {@link TranslationResult} for an aggregated model, into a form supported by its
 * child model or models.
 * If a given {@link TranslationResult} is not supported by a given child model, then a Non-empty result will be
 * converted into {@link TranslationResult#empty()}...
 * This will in fact cause the relevant source to be ignored.
 */
public final class AggregateModelResultTransformer {
   private final RequestPropertyValidator _propertyValidator;

   /**
    * Creates a new instace of the transformer, which will use the given {@link RequestPropertyValidator} instance
    * to ensure that a given property, to which we would like to transform some filter, is supported by the
    * RISE endpoint.
    * @param propertyValidator instance to use to validate the properties of transformed filters. Cannot be null.
    */
   public AggregateModelResultTransformer(RequestPropertyValidator propertyValidator) {
      _propertyValidator = propertyValidator;
   }

   /**
    * Translates a given result into a addressed to a given child model (of an aggregated model which is
    * the source of the given translation result).
    * @param result an instance bound to an aggregated model.
    * @param aggregateModel the aggregated model that is the source model of the given result parameter.
    * @param childModel a child model for the given result. Must not itself represent an aggregated model.
    * @return some result bound to the given childModel. As explained above, may be  {@link TranslationResult#empty()}
    */
   public TranslationResult toChildModelResult(TranslationResult result, String aggregateModel, String childModel) {
      // A child that is the aggregate itself needs no rewriting.
      if (aggregateModel.equals(childModel)) {
         return result;
      }

      // Without a filter there is no property to requalify, so the result applies to the child
      // unchanged.
      if (result.getFilter() == null) {
         return result;
      }

      Filter translatedFilter = toChildModel(result.getFilter(), aggregateModel, childModel);
      // Null means no predicate survived for this child. The empty result then makes this source
      // be ignored.
      if (translatedFilter == null) {
         return TranslationResult.empty();
      }

      return TranslationResult.filter(translatedFilter);
   }

   /**
    * Same as toChildModelResult(TranslationResult, String, String), however works on {@link
    * CompositeTranslationResult}s.
    * @param compositeResult some result bound to an aggregated model
    * @param aggregateModel the aggregated model that is the source model of the given compositeResult parameter.
    * @param childModel a child model for the given result. Must not itself represent an aggregated model.
    * @return some result bound to the given childModel. As explained above, may be  {@link
    * CompositeTranslationResult#empty()}
    */
   public CompositeTranslationResult toChildModelResult(
         CompositeTranslationResult compositeResult,
         String aggregateModel,
         String childModel) {
      if (aggregateModel.equals(childModel)) {
         return compositeResult;
      }

      if (compositeResult.getExpression() == null) {
         return compositeResult;
      }

      PredicateTree translatedExpression = toChildModel(compositeResult.getExpression(), aggregateModel, childModel);
      if (translatedExpression == null) {
         return CompositeTranslationResult.empty();
      }

      return CompositeTranslationResult.expression(translatedExpression);
   }

   /**
    * Under AND, a subtree that cannot be expressed for the child makes the whole tree unusable, so
    * null is returned. Under OR, that branch is simply dropped.
    */
   private PredicateTree toChildModel(PredicateTree expression, String aggregateModel, String childModel) {
      List<PropertyPredicate> leaves =
            toChildModel(expression.getLeaves(), expression.getOperator(), aggregateModel, childModel);
      if (leaves == null && expression.getOperator() == LogicalOperator.AND && !expression.getLeaves().isEmpty()) {
         return null;
      }

      List<PredicateTree> subtrees = new ArrayList<>(expression.getSubTrees().size());
      for (PredicateTree subtree : expression.getSubTrees()) {
         PredicateTree translatedSubtree = toChildModel(subtree, aggregateModel, childModel);
         if (translatedSubtree != null) {
            subtrees.add(translatedSubtree);
         } else {
            if (expression.getOperator() == LogicalOperator.AND) {
               return null;
            }
         }
      }

      boolean isEmptyExpression = leaves == null && subtrees.isEmpty();
      // Past the AND cases above, the tree is dropped only when neither a leaf list nor any subtree is left.
      return isEmptyExpression ? null : new PredicateTree(expression.getOperator(), subtrees, leaves);
   }

   private List<PropertyPredicate> toChildModel(
         List<PropertyPredicate> predicates,
         LogicalOperator operator,
         String aggregateModel,
         String childModel) {
      if (aggregateModel.equals(childModel)) {
         return predicates;
      }

      // Under OR, predicates the child cannot filter by are dropped. For example, OR(aggregate x,
      // aggregate y) where the child supports only y becomes a list holding only the child's y.
      // Under AND, one unsupported predicate makes the whole list null.
      List<PropertyPredicate> result = new ArrayList<>(predicates.size());
      for (PropertyPredicate predicate : predicates) {
         PropertyPredicate translatedPredicate = toChildModel(predicate, aggregateModel, childModel);
         if (translatedPredicate != null) {
            result.add(translatedPredicate);
         } else {
            if (operator == LogicalOperator.AND) {
               return null;
            }
         }
      }

      // An empty list is turned into null, so callers treat "nothing left" and "not expressible"
      // the same way.
      return result.isEmpty() ? null : result;
   }

   private Filter toChildModel(Filter filter, String aggregateModel, String childModel) {
      if (aggregateModel.equals(childModel)) {
         return filter;
      }

      List<PropertyPredicate> translatedPredicates =
            toChildModel(filter.getCriteria(), filter.getOperator(), aggregateModel, childModel);

      if (translatedPredicates == null) {
         return null;
      }

      return new Filter(translatedPredicates, filter.getOperator());
   }

   private PropertyPredicate toChildModel(PropertyPredicate predicate, String aggregateModel, String childModel) {
      final String property = predicate.getProperty();

      // Special properties are not bound to a model and are kept as they are.
      if (PropertyUtil.isSpecialProperty(property)) {
         return predicate;
      }

      QualifiedProperty qualifiedProperty = QualifiedProperty.forQualifiedName(property);
      // Only properties qualified with the aggregated model are requalified with the child model.
      // Properties of other models are left unchanged.
      if (qualifiedProperty.getResourceModel().equals(aggregateModel)) {
         String propertyForTargetModel = QualifiedProperty.forModelAndSimpleProperty(
               childModel, qualifiedProperty.getSimpleProperty()).toString();

         return replaceProperty(predicate, propertyForTargetModel);
      }

      return predicate;
   }

   private PropertyPredicate replaceProperty(PropertyPredicate predicate, String propertyForTargetModel) {
      // Null is returned when the child-model property is not filterable. Callers then drop the
      // predicate or the whole group, depending on the operator.
      boolean canFilterByProperty = _propertyValidator.canFilterByProperty(propertyForTargetModel);
      return canFilterByProperty
            ? new PropertyPredicate(
                  propertyForTargetModel,
                  predicate.getOperator(),
                  predicate.getComparableValue(),
                  predicate.isIgnoreCase())
            : null;
   }
}
