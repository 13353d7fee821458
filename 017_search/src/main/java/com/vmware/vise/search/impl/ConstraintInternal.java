package com.vmware.vise.search.impl;

import com.vmware.vise.search.Constraint;

/**
 * A constraint as the query processing sees it: a node of a tree that visitors walk.
 */
interface ConstraintInternal extends Constraint {
   ConstraintInternal getParentConstraint();

   void setParentConstraint(ConstraintInternal constraint);

   ConstraintInternal[] getChildren();

   void addChild(ConstraintInternal constraint);

   void setChild(int i, ConstraintInternal constraint);

   void removeChild(ConstraintInternal constraint);

   void clearChildren();

   /**
    * @return the number of constraints below this one, at any depth
    */
   int getNumberOfNestedConstraints();

   void accept(ConstraintVisitor visitor);

   /**
    * Writes this constraint and its children, indented by depth times indentCount spaces.
    */
   void toString(StringBuilder sb, int depth, int indentCount);
}
