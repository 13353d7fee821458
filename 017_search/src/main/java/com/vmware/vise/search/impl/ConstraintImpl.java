/*
 * A leaf constraint carrying only a search target; visitors reach it through
 * visitDefaultConstraint, and its deep copy duplicates just that target and leaves the parent link
 * unset.
 */
package com.vmware.vise.search.impl;

/**
 * Implementation of the Constraint interface.
 * 
 */
final class ConstraintImpl extends ConstraintBase {
   /**
    * {@inheritDoc}
    */
   @Override
   public void accept(ConstraintVisitor visitor) {
      visitor.visitDefaultConstraint(this);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ConstraintImpl getDeepCopy() {
      ConstraintImpl copy = new ConstraintImpl(); 
      copy.copyFields(this);
      return copy;
   }
}
