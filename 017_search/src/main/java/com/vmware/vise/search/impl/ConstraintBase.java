/*
 * Supplies the shared state and leaf behavior for constraints: a search target that falls back to
 * the root type name, a parent link managed by composites, and child operations that report no
 * children and reject changes. Subclasses that hold children override the child methods and call
 * copyFields and the indented toString from their own copy and print code.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

/**
 * The base implementation of ConstraintInternal;
 */
abstract class ConstraintBase implements ConstraintInternal {
   /**
    * Set by the composite that holds this constraint; copyFields does not copy it.
    */
   private ConstraintInternal _parentConstraint;
   private String _searchTarget;

   protected static final String indentChar = " ";

   /**
    * {@inheritDoc}
    */
   @Override
   public String getSearchTarget() {
      // A null target is replaced by the root type name and stored, so after one read the field is
      // no longer null.
      if (this._searchTarget == null) {
         this._searchTarget = TypeRefUtils.ROOT_TYPEREF.getName();
      }
      return _searchTarget;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setSearchTarget(String searchTarget) {
      this._searchTarget = searchTarget;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ConstraintInternal getParentConstraint() {
      return _parentConstraint;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setParentConstraint(ConstraintInternal constraint) {
      this._parentConstraint = constraint;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString() {
      String result = null;
      // This reads the field directly rather than through getSearchTarget, so an unset target
      // yields Object's default string instead of the root type name.
      if (this._searchTarget != null) {
         result = this._searchTarget;
      } else {
         result = super.toString();
      }
      return result;
   }

   // Children handling.

   /**
    * {@inheritDoc}
    */
   @Override
   public ConstraintInternal[] getChildren() {
      // Leaves report an empty array, which lets the traversal helpers recurse without special
      // cases.
      return new ConstraintInternal[0];
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void addChild(ConstraintInternal constraint) {
      throw new UnsupportedOperationException(
            "Operation is not supprted for this constraint type.");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setChild(int i, ConstraintInternal constraint) {
      throw new UnsupportedOperationException(
            "Operation is not supported for this constraint type.");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void removeChild(ConstraintInternal constraint) {
      throw new UnsupportedOperationException(
            "Operation is not supported for this constraint type.");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void clearChildren() {
      throw new UnsupportedOperationException(
            "Operation is not supported for this constraint type.");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getNumberOfNestedConstraints() {
      return 0;
   }

   protected void copyFields(ConstraintBase source) {
      ValidationUtil.paramsNotNull(source);
      this._searchTarget = source._searchTarget;
   }

   /**
    * Appends string representation of this constraint to the StringBuilder.
    * 
    * @param sb
    *    not null
    * @param depth
    * @param indentCount
    */
   @Override
   public void toString(StringBuilder sb, int depth, int indentCount) {
      // Two lines are written with no trailing newline: the class name padded by depth times
      // indentCount, then the search target one level deeper. Callers add any newline between
      // entries.
      if (sb == null) {
         throw new IllegalArgumentException("The StringBuilder should not be null");
      }
      StringUtil.appendPadding(sb, depth * indentCount, indentChar);
      sb.append("Constraint: ").append(this.getClass().getSimpleName());
      sb.append("\n");
      StringUtil.appendPadding(sb, (depth + 1) * indentCount, indentChar);
      sb.append("SearchTarget: ").append(getSearchTarget());
   }
}
