package com.vmware.vise.search;

/**
 * Selects one object by its reference.
 */
public interface ObjectIdentityConstraint extends Constraint {
   Object getTarget();

   void setTarget(Object target);

   @Override
   ObjectIdentityConstraint getDeepCopy();
}
