package com.vmware.vise.search;

/**
 * Selects the objects related through a relation to the objects of a nested constraint.
 */
public interface RelationalConstraint extends Constraint {
   RelationSpec getRelationSpec();

   void setRelationSpec(RelationSpec relationSpec);

   Constraint getNestedConstraint();

   void setNestedConstraint(Constraint nestedConstraint);

   @Override
   RelationalConstraint getDeepCopy();
}
