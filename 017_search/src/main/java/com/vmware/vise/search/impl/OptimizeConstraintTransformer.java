/*
 * Rewrites an OR composite constraint so that relational children with the same RelationSpec
 * become one relational constraint over an OR of their nested constraints. transform returns any
 * other constraint untouched. For OR composites, normalizeCompositeConstraint splits the children
 * into relational ones, grouped by relation spec, and the rest. tryToSimplifyConstraint then
 * rebuilds the child list and creates new constraints through the factory. Groups keep their
 * first-appearance order because a LinkedHashMap and LinkedHashSets are used.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.search.CompositeConstraint;
import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.ConstraintConjoiner;
import com.vmware.vise.search.ConstraintFactory;
import com.vmware.vise.search.RelationSpec;
import com.vmware.vise.search.RelationalConstraint;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.transform.Transformer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * "Optimizes" search constraint by merging nested relational constraints if possible.
 * 
 * for example:
 * 
 * #RelationalConstraint (A-->B) (
 *    #PropertyConstraint (p1 > 1)
 * )
 * #Or
 * #RelationalConstraint (A-->B) (
 *    #PropertyConstraint (p2 > 2)
 * )
 * #Or
 * #PropertyConstraint (p3 = 17)
 * 
 * should be transformed into:
 * 
 * #RelationalConstraint (A-->B) (
 *    #PropertyConstraint (p1 > 1)
 *    #Or
 *    #PropertyConstraint (p2 > 2)
 * )
 * #Or
 * #PropertyConstraint (p3 = 17)
 * </pre>
 *
 */
final class OptimizeConstraintTransformer implements Transformer<Constraint> {

   private static final Log _logger = LogFactory.getLog(OptimizeConstraintTransformer.class);

   private final ConstraintFactory _constraintFactory;

   /**
    * The factory is required; it creates the merged composite and relational constraints.
    */
   OptimizeConstraintTransformer(ConstraintFactory constraintFactory) {
      ValidationUtil.paramsNotNull(new Object[] { constraintFactory });
      _constraintFactory = constraintFactory;
   }

   @Override
   public Transformer.Result<Constraint> transform(Constraint constraint) {
      if (!(constraint instanceof CompositeConstraint)) {
         //return with no transformation
         return new Result<>(constraint);
      }

      CompositeConstraint compositeConstraint = (CompositeConstraint) constraint;
      ConstraintConjoiner conjoiner = compositeConstraint.getConjoiner();
      // Only OR composites are rewritten; AND and every other conjoiner pass through unchanged.
      if (conjoiner != ConstraintConjoiner.OR){
         //return with no transformation
         return new Result<>(constraint);
      }
      Constraint normalizedConstraint = normalizeCompositeConstraint(compositeConstraint);
      // The changed flag is a reference comparison, so it is true exactly when a new or different
      // constraint object comes back.
      return new Result<>(normalizedConstraint, normalizedConstraint!=compositeConstraint);
   }

   /**
    * In the rebuilt list, non-relational children keep their order and come before all relational
    * children, which are appended group by group.
    */
   private Constraint normalizeCompositeConstraint(CompositeConstraint constraint) {
      // necessary for keeping "generic" relational constraints
      final Map<RelationSpec, Set<RelationalConstraint>> constraintMap =
         new LinkedHashMap<>();
      final List<Constraint> nestedConstraints = new ArrayList<>();

      for (Constraint nestedConstraint : constraint.getNestedConstraints()) {
         if (nestedConstraint instanceof RelationalConstraint) {
            addToConstraintMap(constraintMap, nestedConstraint);
         } else {
            nestedConstraints.add(nestedConstraint);
         }
      }

      return tryToSimplifyConstraint(constraint, constraintMap, nestedConstraints);
   }

   /**
    * Relational constraints whose RelationSpecs are equal share one set. An equal constraint
    * already in the set is not added twice.
    */
   private static void addToConstraintMap(Map<RelationSpec, Set<RelationalConstraint>> constraintMap,
      Constraint nestedConstraint) {
      RelationalConstraint nestedRelationalConstraint = (RelationalConstraint) nestedConstraint;
      RelationSpec relationSpec = nestedRelationalConstraint.getRelationSpec();
      Set<RelationalConstraint> constraintSet = constraintMap.get(relationSpec);
      if (constraintSet == null) {
         constraintSet = new LinkedHashSet<>();
         constraintMap.put(relationSpec, constraintSet);
      }
      constraintSet.add(nestedRelationalConstraint);
   }

   private Constraint tryToSimplifyConstraint(CompositeConstraint constraint,
      Map<RelationSpec, Set<RelationalConstraint>> constraintMap,
      List<Constraint> nestedConstraints) {

      boolean constraintChanged=false;
      for (RelationSpec relationSpec : constraintMap.keySet()) {
         // A null key is logged and its constraints are left out of the rebuilt list. If no other
         // group merges, the original constraint is returned and still holds them.
         if (relationSpec == null) {
            _logger.error("Null RelationDescriptor.");
            continue;
         }

         Set<RelationalConstraint> relationalConstraints = constraintMap.get(relationSpec);
         // For example, (A-->B)(p1 > 1) OR (A-->B)(p2 > 2) becomes (A-->B)(p1 > 1 OR p2 > 2). A
         // group with a single member is re-added unchanged.
         if (relationalConstraints.size() > 1) {
            CompositeConstraint newCompConstraint = _constraintFactory.newCompositeConstraint();
            //Set the conjoiner as the conjoiner of the higher level composite constraint
            newCompConstraint.setConjoiner(constraint.getConjoiner());

            for (RelationalConstraint relationalConstraint : relationalConstraints) {
               newCompConstraint.add(relationalConstraint.getNestedConstraint());
            }

            RelationalConstraint newRelConstraint = _constraintFactory.newRelationalConstraint();
            newRelConstraint.setNestedConstraint(newCompConstraint);
            newRelConstraint.setRelationSpec(relationSpec);
            nestedConstraints.add(newRelConstraint);
            constraintChanged=true;
         } else {
            nestedConstraints.addAll(relationalConstraints);
         }
      }

      // If no group had more than one member, the original object is returned and the list built
      // here is discarded.
      if (!constraintChanged) { // there are no changes
         return constraint;
      }
      // there are changes so a new composite constraint is created
      if (nestedConstraints.size() == 1) {
         return nestedConstraints.get(0);
      } else if (nestedConstraints.size() > 1) {
         CompositeConstraint newCompConstraint = _constraintFactory.newCompositeConstraint();
         newCompConstraint.setConjoiner(constraint.getConjoiner());
         newCompConstraint.setNestedConstraints(
            nestedConstraints.toArray(new Constraint[0]));
         return newCompConstraint;
      }
      return constraint;
   }
}
