package com.vmware.vise.search.impl;

/**
 * Visits the nodes of a constraint tree.
 */
interface ConstraintVisitor {
   void visitSimplePropertyConstraint(SimplePropertyConstraintInternal constraint);

   void visitObjectIdentityConstraint(ObjectIdentityConstraintInternal constraint);

   void visitRelationalConstraint(RelationalConstraintInternal constraint);

   void visitCompositeConstraint(CompositeConstraintInternal constraint);

   void visitDefaultConstraint(ConstraintInternal constraint);
}
