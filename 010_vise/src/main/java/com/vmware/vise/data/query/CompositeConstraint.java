package com.vmware.vise.data.query;

import java.util.Arrays;

import com.vmware.vise.core.model.data;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.util.ObjectUtil;

/**
 * Joins nested constraints with a conjoiner.
 */
@data(base="Object")
public class CompositeConstraint extends Constraint {
   /** How the nested constraints are joined. */
   public Conjoiner conjoiner;
   /** The nested constraints. */
   public Constraint[] nestedConstraints;

   @Override
   public boolean equals(Object obj) {
      if (!super.equals(obj)) {
         return false;
      }
      CompositeConstraint other = (CompositeConstraint) obj;
      return ObjectUtil.objectsEqual(conjoiner, other.conjoiner)
            && Arrays.equals(nestedConstraints, other.nestedConstraints);
   }

   @Override
   public int hashCode() {
      return 31 * (31 * super.hashCode() + ObjectUtil.getHashCode(conjoiner))
            + Arrays.hashCode(nestedConstraints);
   }

   /**
    * Deep copy: the nested constraints are cloned too.
    */
   @Override
   public CompositeConstraint clone() throws CloneNotSupportedException {
      CompositeConstraint cloned = (CompositeConstraint) super.clone();
      if (nestedConstraints != null) {
         cloned.nestedConstraints = new Constraint[nestedConstraints.length];
         for (int i = 0; i < nestedConstraints.length; i++) {
            cloned.nestedConstraints[i] = nestedConstraints[i] == null
                  ? null : nestedConstraints[i].clone();
         }
      }
      return cloned;
   }

   @Override
   public String toString() {
      return "CompositeConstraint[targetType=" + targetType + ", conjoiner=" + conjoiner
            + ", nestedConstraints=" + Arrays.toString(nestedConstraints) + "]";
   }
}
