package com.vmware.vise.search.impl;

import com.vmware.vise.search.CompositeConstraint;
import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.ConstraintConjoiner;

/**
 * Utility class which contains some useful functions for processing and handling of constraints.
 *
 */
final class ConstraintUtils {
   /**
    * Returns the search target name of the constraint.
    * 
    * @param constraint
    * @return
    */
   static String getSearchTargetType(ConstraintInternal constraint) {
      return constraint.getSearchTarget();
   }
   
   /**
    * Checks if the two different ConstraintInternal objects have the same
    * non-null parent constraint.
    * 
    * @param constraint1
    * @param constraint2
    * @return
    */
   static boolean areConjoinedTwins(ConstraintInternal constraint1, ConstraintInternal constraint2) {
      // Returns false for the same reference or for a root, and true only for two distinct
      // siblings.
      return constraint1 != constraint2 &&
            constraint1.getParentConstraint() != null &&
            constraint1.getParentConstraint() == constraint2.getParentConstraint();
   }
   
   /**
    * Combines multiple constraints into one using the supplied conjoiner if the length of the
    * $constraints is greater than 1. If non of the constraints available (or null is passed) and it is
    * about to combine constraints then null is returned. 
    * 
    * @param constraints
    * @param conjoiner
    * @return
    */
   public static Constraint combineIntoSingleConstraint(Constraint[] constraints, ConstraintConjoiner conjoiner) {
      Constraint result = null;
      
      // Null or empty input gives null. A single constraint is returned as it is, without a
      // composite around it, so the conjoiner is ignored in that case.
      if (constraints != null && constraints.length != 0) {
         if (constraints.length == 1) {
            result = constraints[0];
         } else {
            result = ConstraintUtils.createCompositeConstraint(constraints, conjoiner);
         }
      }
      
      return result;
   }
   
   /**
    * Creates new composite constraint with the nestedConstraints as the nested constraints and
    * the conjoiner.
    * 
    * @param nestedConstraints
    *           Array containing all the constraints
    * @param conjoiner
    *           the conjoiner that will be used to combine the nested constraints
    * @return composite constraint referencing the provided conjoiner and nested constraints
    */
   public static CompositeConstraint createCompositeConstraint(
         Constraint[] nestedConstraints,
         ConstraintConjoiner conjoiner) {
      // Nested entries become children of the new composite, and their parent is changed to it.
      // Entries that are not ConstraintInternal are dropped. A null conjoiner is stored as null.
      CompositeConstraint result = new CompositeConstraintImpl();
      result.setNestedConstraints(nestedConstraints);
      result.setConjoiner(conjoiner);
      
      return result;
   }
}
