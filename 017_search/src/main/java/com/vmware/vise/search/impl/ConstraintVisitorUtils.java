package com.vmware.vise.search.impl;

/**
 * Util class which contains usefull functions for handling of constraint visitors.
 *
 */
public class ConstraintVisitorUtils {
   
   /**
    * Traverses the constraint hierarchy in preorder and invoke accept() on every constraint.
    * 
    * @param constraint
    * @param visitor
    */
   public static void acceptVisitorInPreorderTraversal(ConstraintInternal constraint, ConstraintVisitor visitor) {
      // Each constraint is visited before its children, in child order. Recursion depth equals
      // tree depth.
      constraint.accept(visitor);
      ConstraintInternal[] children = constraint.getChildren();
      for (ConstraintInternal child : children) {
         acceptVisitorInPreorderTraversal(child, visitor);  
      }
   }
   
   /**
    * Traverses the constraint hierarchy in postorder and invoke accept() on every constraint.
    * 
    * @param constraint
    * @param visitor
    */
   public static void acceptVisitorInPostorderTraversal(ConstraintInternal constraint, ConstraintVisitor visitor) {
      // Each constraint is visited after all of its children, so a parent's visit can rely on its
      // children's results.
      ConstraintInternal[] children = constraint.getChildren();
      for (ConstraintInternal child : children) {
         acceptVisitorInPostorderTraversal(child, visitor);  
      }
      constraint.accept(visitor);
   }
   
}
