package com.vmware.vise.data.query;

import com.vmware.vise.core.model.data;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.util.ObjectUtil;

/**
 * Selects the objects of the target type that are related through a relation to the
 * objects of another constraint.
 */
@data(base="Object")
public class RelationalConstraint extends Constraint {
   /** The relation. */
   public String relation;
   /** Selects the related objects. */
   public Constraint constraintOnRelatedObject;
   /**
    * True when the relation is read from the related objects to the target objects,
    * false when it is read from the target objects.
    */
   public boolean hasInverseRelation;

   @Override
   public boolean equals(Object obj) {
      if (!super.equals(obj)) {
         return false;
      }
      RelationalConstraint other = (RelationalConstraint) obj;
      return ObjectUtil.objectsEqual(relation, other.relation)
            && ObjectUtil.objectsEqual(constraintOnRelatedObject, other.constraintOnRelatedObject)
            && hasInverseRelation == other.hasInverseRelation;
   }

   @Override
   public int hashCode() {
      int result = super.hashCode();
      result = 31 * result + ObjectUtil.getHashCode(relation);
      result = 31 * result + ObjectUtil.getHashCode(constraintOnRelatedObject);
      result = 31 * result + ObjectUtil.getHashCode(hasInverseRelation);
      return result;
   }

   /**
    * Deep copy: the constraint on the related objects is cloned too.
    */
   @Override
   public RelationalConstraint clone() throws CloneNotSupportedException {
      RelationalConstraint cloned = (RelationalConstraint) super.clone();
      if (constraintOnRelatedObject != null) {
         cloned.constraintOnRelatedObject = constraintOnRelatedObject.clone();
      }
      return cloned;
   }

   @Override
   public String toString() {
      return "RelationalConstraint[targetType=" + targetType + ", relation=" + relation
            + ", inverse=" + hasInverseRelation + ", on=" + constraintOnRelatedObject + "]";
   }
}
