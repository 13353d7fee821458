package com.vmware.vise.search;

/**
 * Joins nested constraints with a {@link ConstraintConjoiner}.
 */
public interface CompositeConstraint extends Constraint {
   Constraint[] getNestedConstraints();

   void setNestedConstraints(Constraint[] nestedConstraints);

   ConstraintConjoiner getConjoiner();

   void setConjoiner(ConstraintConjoiner conjoiner);

   void add(Constraint constraint);

   void set(int i, Constraint constraint);

   void remove(Constraint constraint);

   @Override
   CompositeConstraint getDeepCopy();
}
