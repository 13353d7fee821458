/*
 * Replaces a query constraint with the constraint that an expression provider method returns for
 * the constrained type, property or relation. `transform` lets through only three kinds: an exact
 * `Constraint`, a `PropertyConstraint` or a `RelationalConstraint`. It picks the matching lookup
 * for that kind. `processConstraint` then invokes the provider and swaps the provider's context
 * placeholder for the original or related constraint. Post-processing handles a property
 * constraint compared against a `Boolean`. When that comparison asks for false, the replacement is
 * negated in place: comparators are complemented and AND/OR are swapped, recursively through
 * composites. Comparators, conjoiners or constraint kinds that cannot be negated raise
 * `TransformationException`.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.provider.ContextConstraint;
import com.vmware.vise.data.query.provider.ExpressionProviderLookup;
import com.vmware.vise.data.query.provider.ExpressionProviderMethod;
import com.vmware.vise.data.query.provider.ExpressionProviderUtil;
import com.vmware.vise.data.query.transform.TransformationException;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.util.ValidationUtil;

import java.lang.annotation.Annotation;

/**
 * Utility class for transforming declarative, {@link Constraint} or its subtypes, annotated with
 * {@link ExpressionProvider} to imperative constructs.
 * Resulting Constraint will be Constraint or its subtypes.
 */
public final class ExpressionProviderConstraintTransformer implements Transformer<Constraint, Constraint> {

   /**
    * Lookup used for every transform call to find provider methods by type, property or relation;
    * it is only read here.
    */
   private final ExpressionProviderLookup _expressionProviderLookup;

   public ExpressionProviderConstraintTransformer(ExpressionProviderLookup expressionProviderLookup) {
      _expressionProviderLookup = expressionProviderLookup;
   }

   @Override
   public Result<Constraint> transform(Constraint input) {
      // Null input is rejected before `getClass()` is called on it.
      ValidationUtil.paramsNotNull(input);

      // only base Constraint and its sub types have to be evaluated
      if (!(input.getClass().equals(Constraint.class)) &&
            !(input instanceof PropertyConstraint) &&
            !(input instanceof RelationalConstraint)) {
         // The exact-class test means a `Constraint` subclass other than `PropertyConstraint` and
         // `RelationalConstraint` is returned as is, through the single-argument `Result`.
         return new Result<Constraint>(input);
      }

      Constraint replacedConstraint = replaceConstraintByExpressionProvider(input);
      // Change is judged by `equals`, so a provider result equal to the input is reported as
      // unchanged even if it is a different instance.
      boolean isChanged = !replacedConstraint.equals(input);

      return new Result<Constraint>(replacedConstraint, isChanged, null);
   }

   /**
    * The exact-class test must come first, because a plain `Constraint` passes neither
    * `instanceof` branch. The final return is reached only for kinds that `transform` already
    * filters out.
    */
   private Constraint replaceConstraintByExpressionProvider(Constraint constraint) {
      if (constraint.getClass().equals(Constraint.class)) {
         return processTypeConstraint(constraint);
      } else if (constraint instanceof PropertyConstraint) {
         return processPropertyConstraint((PropertyConstraint) constraint);
      } else if (constraint instanceof RelationalConstraint) {
         return processRelationalConstraint((RelationalConstraint) constraint);
      }
      return constraint;
   }

   /**
    * For a type constraint, the lookup is keyed by target type alone, and the constraint itself
    * fills the provider's context placeholder.
    */
   private Constraint processTypeConstraint(Constraint constraint) {
      // get the expression provider method for the specific type
      ExpressionProviderMethod<? extends Annotation> expressionProviderMethodForType =
            _expressionProviderLookup.getExpressionProviderMethodForType(constraint.targetType);

      return processConstraint(expressionProviderMethodForType, constraint, constraint);
   }

   private Constraint processPropertyConstraint(PropertyConstraint propertyConstraint) {
      // get the expression provider method for the specific type and its property
      ExpressionProviderMethod<? extends Annotation> expressionProviderMethodForProperty =
            _expressionProviderLookup.getExpressionProviderMethodForProperty(
                  propertyConstraint.targetType, propertyConstraint.propertyName);

      return processConstraint(expressionProviderMethodForProperty, propertyConstraint, propertyConstraint);
   }

   /**
    * The lookup direction depends on `hasInverseRelation`. Without it, the relation is looked up
    * from this constraint's target type. With it, the relation is looked up as pointing to the
    * related object's target type.
    */
   private Constraint processRelationalConstraint(RelationalConstraint relationalConstraint) {
      ExpressionProviderMethod<? extends Annotation> expressionProviderMethodForRelation = null;
      if (!relationalConstraint.hasInverseRelation) {
         // get the expression provider method for a relation from the specific type
         expressionProviderMethodForRelation =
               _expressionProviderLookup.getExpressionProviderMethodForTargetRelation(
                     relationalConstraint.targetType, relationalConstraint.relation);
      } else {
         // get the expression provider method for the relation to the specific type
         expressionProviderMethodForRelation =
               _expressionProviderLookup.getExpressionProviderMethodForSourceRelation(
                     relationalConstraint.constraintOnRelatedObject.targetType, relationalConstraint.relation);
      }

      // The placeholder is filled with the constraint on the related object, not the relational
      // constraint itself, while the relational constraint remains the fallback result.
      return processConstraint(expressionProviderMethodForRelation,
                               relationalConstraint,
                               relationalConstraint.constraintOnRelatedObject);
   }

   /**
    * Returns the original constraint when no provider method was found or the method returns null.
    * A non-null result is cast to `Constraint`, so a provider returning another type fails with
    * `ClassCastException`.
    */
   private Constraint processConstraint(ExpressionProviderMethod<? extends Annotation> expressionProviderMethod,
         Constraint originalConstraint, Constraint relatedConstraint) {
      ValidationUtil.paramsNotNull(originalConstraint, relatedConstraint);

      Constraint returnConstraint = originalConstraint;

      if (expressionProviderMethod != null) {
         Object expressionProviderResult = expressionProviderMethod.invokeForType(Constraint.class);
         if (expressionProviderResult != null) {
            Constraint expressionProviderConstraint = (Constraint)expressionProviderResult;
            expressionProviderConstraint =
                  ExpressionProviderUtil.replaceContextConstraint(
                        expressionProviderMethod, expressionProviderConstraint, relatedConstraint);
            // The raw provider result is passed alongside the substituted one so post-processing
            // can tell when the provider returned only the context placeholder.
            returnConstraint =
                  postProcessConstraint(originalConstraint, (Constraint) expressionProviderResult, expressionProviderConstraint);
         }
      }

      return returnConstraint;
   }

   /**
    * Some additional validations and preparations on the {@link Constraint} is made.
    *
    * @param originalConstraint the original Constraint
    * @param expressionProviderConstraint the Constraint determined by <code>@ExpressionProvider</code>
    * @param resultConstraint the Constraint where the <code>ContextConstraint</code> is already replaced by the original <code>Constraint</code>
    *
    * @return post processed {@link Constraint}
    */
   private Constraint postProcessConstraint(Constraint originalConstraint,
         Constraint expressionProviderConstraint, Constraint resultConstraint) {

      // Post-processing is skipped when the provider returned just the placeholder, or when
      // substitution produced something equal to the original. Either way there is no
      // provider-built constraint to negate. Only `Boolean` values compared with `EQUALS` or
      // `NOT_EQUALS` are handled; any other property comparison keeps the result unchanged.
      if ((!(expressionProviderConstraint instanceof ContextConstraint))
            && (!originalConstraint.equals(resultConstraint))) {
         if (originalConstraint instanceof PropertyConstraint) {
            // case 1: boolean comparable value
            if (((PropertyConstraint) originalConstraint).comparableValue instanceof Boolean &&
                  (((PropertyConstraint) originalConstraint).comparator.equals(Comparator.EQUALS) ||
                  ((PropertyConstraint) originalConstraint).comparator.equals(Comparator.NOT_EQUALS))) {
               // Unboxing cannot hit null here because the `instanceof Boolean` check above
               // already passed.
               boolean booleanValue = (Boolean) ((PropertyConstraint) originalConstraint).comparableValue;
               Comparator comparator =  ((PropertyConstraint) originalConstraint).comparator;

               resultConstraint = postProcessBooleanProperty(comparator, booleanValue, resultConstraint);
            }
         }
      }

      return resultConstraint;
   }

   /**
    * Check if the Constraint contains a boolean property and negates it if the comparator is set to the value false.
    *
    * @param comparator Comparator set to the comparable value
    * @param comparableValue comparable value
    * @param resultConstraint the Constraint where the <code>ContextConstraint</code> has already been replaced
    *
    * @return post processed {@link Constraint}
    */
   private Constraint postProcessBooleanProperty(
         Comparator comparator, Boolean comparableValue, Constraint resultConstraint) {
      // Only property and composite constraints can be negated, so any other constraint kind from
      // the provider aborts the transformation with an exception.
      ValidationUtil.paramsNotNull(resultConstraint);

      Constraint actualResultConstraint;
      if (resultConstraint instanceof PropertyConstraint) {
         actualResultConstraint = postProcessBooleanPropertyConstraint(
               comparator, comparableValue, (PropertyConstraint) resultConstraint);
      } else if (resultConstraint instanceof CompositeConstraint) {
         actualResultConstraint = postProcessBooleanCompositeConstraint(
               comparator, comparableValue, (CompositeConstraint) resultConstraint);
      } else {
         throw new TransformationException("Not supported Constraint type found ["
               + resultConstraint.getClass().getSimpleName() + "] in ExpressionProvider "
               + "for Boolean PropertyConstraint!");
      }

      return actualResultConstraint;
   }

   private Constraint postProcessBooleanPropertyConstraint(
         Comparator comparator, Boolean comparableValue, PropertyConstraint propertyConstraintToEvaluate) {
      Constraint actualResultConstraint;

      // Keep the provider constraint when the original asks for true (`EQUALS` true or
      // `NOT_EQUALS` false). Otherwise negate it. For example, "flag NOT_EQUALS true" turns a
      // provider's "state EQUALS on" into "state NOT_EQUALS on".
      if ((comparableValue && Comparator.EQUALS.equals(comparator)) ||
          (!comparableValue && Comparator.NOT_EQUALS.equals(comparator))) {
         actualResultConstraint = propertyConstraintToEvaluate;
      } else {
         actualResultConstraint = negateExpressionPropertyConstraintComparator(propertyConstraintToEvaluate);
      }

      return actualResultConstraint;
   }

   private Constraint postProcessBooleanCompositeConstraint(
         Comparator comparator, Boolean comparableValue, CompositeConstraint compositeConstraintToEvaluate) {
      Constraint actualResultConstraint;

      // Negating a composite uses De Morgan: the conjoiner is swapped and each nested constraint
      // is negated. For example, with `EQUALS` false, (a GREATER 1 AND b EQUALS x) becomes (a
      // SMALLER_OR_EQUALS 1 OR b NOT_EQUALS x).
      if ((comparableValue && Comparator.EQUALS.equals(comparator)) ||
          (!comparableValue && Comparator.NOT_EQUALS.equals(comparator))) {
         actualResultConstraint = compositeConstraintToEvaluate;
      } else {
         CompositeConstraint negatedConstraint =
               negateExpressionCompositeConstraintConjoiner(compositeConstraintToEvaluate);

         // Each nested element is replaced in place in the composite's array, reusing the same
         // comparator and value so the negation branch is taken again. Nested composites recurse,
         // and an unsupported nested kind throws.
         for (int i = 0; i < negatedConstraint.nestedConstraints.length; i++) {
            negatedConstraint.nestedConstraints[i] = postProcessBooleanProperty(
                  comparator, comparableValue, negatedConstraint.nestedConstraints[i]);
         }
         actualResultConstraint = negatedConstraint;
      }

      return actualResultConstraint;
   }

   /**
    * Mutates the given constraint and returns the same instance. Each comparator maps to its
    * logical complement (`GREATER` to `SMALLER_OR_EQUALS`, `SMALLER` to `GREATER_OR_EQUALS`, and
    * back). Any other comparator throws.
    */
   private PropertyConstraint negateExpressionPropertyConstraintComparator(
         PropertyConstraint propertyConstraintToEvaluate) {
      PropertyConstraint actualPropertyConstraint = propertyConstraintToEvaluate;
      Comparator valueComparator = actualPropertyConstraint.comparator;
      if (valueComparator.equals(Comparator.EQUALS)) {
         actualPropertyConstraint.comparator = Comparator.NOT_EQUALS;
      } else if (valueComparator.equals(Comparator.NOT_EQUALS)) {
         actualPropertyConstraint.comparator = Comparator.EQUALS;
      } else if (valueComparator.equals(Comparator.GREATER)) {
         actualPropertyConstraint.comparator = Comparator.SMALLER_OR_EQUALS;
      } else if (valueComparator.equals(Comparator.GREATER_OR_EQUALS)) {
         actualPropertyConstraint.comparator = Comparator.SMALLER;
      } else if (valueComparator.equals(Comparator.SMALLER)) {
         actualPropertyConstraint.comparator = Comparator.GREATER_OR_EQUALS;
      } else if (valueComparator.equals(Comparator.SMALLER_OR_EQUALS)) {
         actualPropertyConstraint.comparator = Comparator.GREATER;
      } else {
         throw new TransformationException("The comparator in the PropertyConstraint is not supported " +
               "by the ExpressionProvider: " + valueComparator + "!");
      }

      return actualPropertyConstraint;
   }

   /**
    * Mutates the given composite in place, swapping AND and OR. Any other conjoiner throws.
    */
   private CompositeConstraint negateExpressionCompositeConstraintConjoiner(
         CompositeConstraint compositeConstraintToEvaluate) {
      CompositeConstraint actualCompositeConstraint = compositeConstraintToEvaluate;
      Conjoiner valueConjoiner = actualCompositeConstraint.conjoiner;
      if (valueConjoiner.equals(Conjoiner.AND)) {
         actualCompositeConstraint.conjoiner = Conjoiner.OR;
      } else if (valueConjoiner.equals(Conjoiner.OR)) {
         actualCompositeConstraint.conjoiner = Conjoiner.AND;
      } else {
         throw new TransformationException("The conjoiner in the CompositeConstraint is not supported " +
               "by the ExpressionProvider: " + valueConjoiner + "!");
      }

      return actualCompositeConstraint;
   }

}
