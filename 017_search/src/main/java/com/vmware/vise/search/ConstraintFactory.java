package com.vmware.vise.search;

/**
 * Creates the constraints of a search.
 */
public interface ConstraintFactory {
   Constraint newConstraint(String searchTarget);

   CompositeConstraint newCompositeConstraint();

   RelationalConstraint newRelationalConstraint();

   ObjectIdentityConstraint newObjectIdentityConstraint();

   SimplePropertyConstraint newSimplePropertyConstraint();
}
