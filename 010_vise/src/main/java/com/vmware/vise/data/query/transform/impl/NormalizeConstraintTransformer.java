/*
 * Collapses composite constraints whose children include several object identity constraints with
 * the same target, keeping one per target and leaving every other child. The composite is
 * rewritten in place by swapping its nested array. The result reports a transformation only when
 * the child count shrank, and any non-composite constraint passes through untouched.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.transform.Transformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Removes duplicate object identity constraints from composite constraints,
 * so that consumers don't need to do it themselves.
 */
public final class NormalizeConstraintTransformer
         implements Transformer<Constraint, Constraint> {

   @Override
   public Result<Constraint> transform(Constraint constraint) {
      if (!(constraint instanceof CompositeConstraint))
         return new Result<Constraint>(constraint);

      CompositeConstraint composite = (CompositeConstraint) constraint;
      // The composite itself is changed, so the returned data is the same object the caller passed
      // in.
      boolean isTransformed = removeDuplicateChildren(composite);
      return new Result<Constraint>(composite, isTransformed, null);
   }

   private boolean removeDuplicateChildren(CompositeConstraint constraint) {
      Constraint[] nestedConstraints = constraint.nestedConstraints;

      //use a map to exclude duplicate constraints
      Map<Object, ObjectIdentityConstraint> uniqueCriteria =
               new HashMap<Object, ObjectIdentityConstraint>();
      List<Constraint> allCriteria =
               new ArrayList<Constraint>(nestedConstraints.length);

      for (Constraint child : nestedConstraints) {
         /*
          * Only ObjectIdentityConstraint children are deduplicated, keyed
          * by their target.
          */
         if (child instanceof ObjectIdentityConstraint) {
            ObjectIdentityConstraint criterion =
                  (ObjectIdentityConstraint) child;
            // A later child with an equal target overwrites the earlier one, so the last
            // occurrence wins; for children [A(t1), P, B(t1)] the map ends as {t1: B}.
            uniqueCriteria.put(criterion.target, criterion);
         } else {
            allCriteria.add(child);
         }
      }
      // Identity children are placed after all others, in hash map order rather than input order,
      // so [A(t1), P, B(t1)] becomes [P, B].
      allCriteria.addAll(uniqueCriteria.values());

      boolean isTransformed = false;
      // Only a change in count marks the result as transformed; if no duplicate was removed, the
      // original array stays in place.
      if (allCriteria.size() != nestedConstraints.length) {
         isTransformed = true;
         constraint.nestedConstraints = new Constraint[allCriteria.size()];
         allCriteria.toArray(constraint.nestedConstraints);
      }
      return isTransformed;
   }
}
