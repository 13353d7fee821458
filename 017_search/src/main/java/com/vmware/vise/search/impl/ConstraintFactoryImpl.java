/*
 * Creates each kind of constraint by direct construction, returning fresh instances with no parent
 * and no children. Only newConstraint fills in a search target; the others leave it unset, so it
 * reads as the root type name until set.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.ConstraintFactory;
import com.vmware.vise.search.ObjectIdentityConstraint;
import com.vmware.vise.search.SimplePropertyConstraint;

/**
 * Implementation of the ConstraintFactory interface.
 * 
 */
final class ConstraintFactoryImpl implements ConstraintFactory {

   /**
    * {@inheritDoc}
    */
   @Override
   public Constraint newConstraint(String searchTarget) {
      ConstraintInternal constraint = new ConstraintImpl();
      // A null target leaves the field unset, so it later reads as the root type name.
      constraint.setSearchTarget(searchTarget);
      return constraint;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public CompositeConstraintInternal newCompositeConstraint() {
      return new CompositeConstraintImpl();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public RelationalConstraintInternal newRelationalConstraint() {
      return new RelationalConstraintImpl();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ObjectIdentityConstraint newObjectIdentityConstraint() {
      return new ObjectIdentityConstraintImpl();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public SimplePropertyConstraint newSimplePropertyConstraint() {
      return new SimplePropertyConstraintImpl();
   }
}
