package com.vmware.vise.search.impl;

import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.ConstraintFactory;
import com.vmware.vise.search.RelationSpec;
import com.vmware.vise.search.RelationalConstraint;
import com.vmware.vise.search.SimplePropertyConstraint;
import com.vmware.vise.search.model.ModelUtils;
import com.vmware.vise.util.transform.Transformer;

/**
 * Implementation of Transformer interface. A property or relational
 * <code> ConstraintInternal </code> whose property or relation is qualified
 * with the resource model is nested in a relational constraint with the
 * relation <code>"@qs:resource"</code>. All other constraints are kept as is.
 */
final class Vmodl2ConstraintTransformer implements Transformer<Constraint>{
   private final ConstraintFactory _constraintFactory;

   Vmodl2ConstraintTransformer(ConstraintFactory constraintFactory) {
      _constraintFactory = constraintFactory;
   }

   @Override
   public Result<Constraint> transform(final Constraint input) {
      // Only ConstraintInternal instances that are property or relational constraints can be
      // wrapped. Everything else passes through unchanged.
      if (!(input instanceof ConstraintInternal)) {
         return new Transformer.Result<Constraint>(input);
      } else if (input instanceof SimplePropertyConstraint) {
         SimplePropertyConstraint constraint = (SimplePropertyConstraint) input;
         if (!ModelUtils.isQualifiedWithResourceModel(constraint.getProperty())) {
            // a property not qualified with resource model is kept as is
            return new Transformer.Result<Constraint>(input);
         }
      } else if (input instanceof RelationalConstraint) {
         RelationSpec spec =
               ((RelationalConstraint) input).getRelationSpec();
         // A relational constraint with a null relation spec falls through and is wrapped.
         if (null != spec && !ModelUtils.isQualifiedWithResourceModel(spec
               .getRelation())) {
            // a relation not qualified with resource model is kept as is;
            // a missing relation spec is converted
            return new Transformer.Result<Constraint>(input);
         }
      } else {
         // other constraint types are kept as is
         return new Transformer.Result<Constraint>(input);
      }
      Constraint returnVal = getEquivalentResourceConstraint(
            (ConstraintInternal) input);
      // The changed flag is false when the original comes back, which happens when it already sits
      // under an "@qs:resource" relation. That keeps repeated passes from nesting it again.
      return new Transformer.Result<Constraint>(returnVal, returnVal != input);
   }

   private Constraint getEquivalentResourceConstraint(
         final ConstraintInternal original){
      final RelationalConstraint rootContainter =
            _constraintFactory.newRelationalConstraint();
      // The copy, not the original, is nested, so the input constraint and its parent links stay
      // untouched.
      final Constraint nestedContainer = original.getDeepCopy();

      ConstraintInternal parent = original.getParentConstraint();
      if (null != parent && parent instanceof RelationalConstraint) {
         RelationSpec spec = ((RelationalConstraint)parent).getRelationSpec();
         // The parent already is the resource relation, so wrapping again would nest it twice.
         if (null != spec && "@qs:resource".equals(spec.getRelation())) {
            return original;
         }
      }

      rootContainter.setRelationSpec(
         new RelationSpec(original.getSearchTarget(),
            "@qs:resource",
            false));
      // searchTarget still needed
      rootContainter.setSearchTarget(original.getSearchTarget());
      rootContainter.setNestedConstraint(nestedContainer);

      return rootContainter;
   }
}
