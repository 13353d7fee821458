/*
 * Holds an ordered list of child constraints joined by a conjoiner, forming the inner nodes of a
 * constraint tree. Each mutator that adds a child points the child's parent link at this
 * composite, and removal or replacement clears that link only if it still points here. The generic
 * child operations route into the same list methods, so tree code and public callers share one set
 * of children.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.ConstraintConjoiner;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of CompositeConstraint interaface.
 *
 */
final class CompositeConstraintImpl extends ConstraintBase implements CompositeConstraintInternal {
   /**
    * Children in insertion order; only ConstraintInternal instances are stored, and null entries
    * are tolerated by the count, copy and print methods.
    */
   private final List<ConstraintInternal> _nestedConstraints = new ArrayList<ConstraintInternal>();
   private ConstraintConjoiner _conjoiner;

   /**
    * {@inheritDoc}
    */
   @Override
   public ConstraintInternal[] getNestedConstraints() {
      return _nestedConstraints.toArray(new ConstraintInternal[_nestedConstraints.size()]);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setNestedConstraints(Constraint[] nestedConstraints) {
      // A null array leaves the composite empty; elements that are not ConstraintInternal are
      // skipped silently, so the stored count can be smaller than the array length.
      _nestedConstraints.clear();
      if (nestedConstraints != null) {
         for (Constraint constraint : nestedConstraints) {
            if (constraint instanceof ConstraintInternal) {
               ConstraintInternal internalConstraint = (ConstraintInternal) constraint;
               internalConstraint.setParentConstraint(this);
               this._nestedConstraints.add(internalConstraint);
            }
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ConstraintConjoiner getConjoiner() {
      return _conjoiner;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setConjoiner(ConstraintConjoiner conjoiner) {
      this._conjoiner = conjoiner;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void add(Constraint constraint) {
      // Null is rejected here; a non-null Constraint that is not ConstraintInternal is ignored
      // without error.
      ValidationUtil.paramsNotNull(constraint);
      if (constraint instanceof ConstraintInternal) {
         ConstraintInternal internal = (ConstraintInternal) constraint;
         internal.setParentConstraint(this);
         _nestedConstraints.add(internal);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void set(int i, Constraint constraint) {
      // Throws IndexOutOfBoundsException if i is outside the current list. The replaced child
      // loses its parent link if it still points here.
      ValidationUtil.paramsNotNull(constraint);
      if (constraint instanceof ConstraintInternal) {
         ConstraintInternal internal = (ConstraintInternal) constraint;
         // The old child is unlinked before the new one is linked, so setting a constraint back
         // into its own slot still leaves its link pointing here.
         if (_nestedConstraints.get(i).getParentConstraint() == this) {
            _nestedConstraints.get(i).setParentConstraint(null);
         }
         internal.setParentConstraint(this);
         _nestedConstraints.set(i, internal);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void remove(Constraint constraint) {
      ValidationUtil.paramsNotNull(constraint);
      if (constraint instanceof ConstraintInternal) {
         final ConstraintInternal internal = (ConstraintInternal) constraint;
         // The link is cleared only if it points here, so a constraint already moved under another
         // parent keeps that parent.
         if (internal.getParentConstraint() == this) {
            internal.setParentConstraint(null);
         }
      }
      // List.remove(Object) drops only the first equal entry and does nothing if none matches.
      _nestedConstraints.remove(constraint);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ConstraintInternal[] getChildren() {
      return getNestedConstraints();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void addChild(ConstraintInternal constraint) {
      // The tree-facing child operations delegate to the public methods, so both paths share the
      // same parent-link handling.
      add(constraint);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setChild(int i, ConstraintInternal constraint) {
      set(i, constraint);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void removeChild(ConstraintInternal constraint) {
      remove(constraint);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void clearChildren() {
      _nestedConstraints.clear();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void accept(ConstraintVisitor visitor) {
      visitor.visitCompositeConstraint(this);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getNumberOfNestedConstraints() {
      // Counts descendants at every depth: it starts from the direct-child count and adds each
      // child's own count. With two children, one a composite holding three leaves, the result is
      // 2 + 3 = 5.
      int count = _nestedConstraints.size();
      int nestedCount = count;
      for (int i = 0; i < nestedCount; i++) {
         ConstraintInternal c = _nestedConstraints.get(i);
         if (c != null) {
            count += c.getNumberOfNestedConstraints();
         }
      }
      return count;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public CompositeConstraintImpl getDeepCopy() {
      CompositeConstraintImpl copy = new CompositeConstraintImpl();
      copy.copyFields(this);
      // The copy shares the same conjoiner reference as the source.
      copy._conjoiner = this._conjoiner;
      for (ConstraintInternal nested : _nestedConstraints) {
         if (nested == null) {
            copy._nestedConstraints.add(null);
         } else {
            ConstraintInternal nestedCopy = (ConstraintInternal) nested.getDeepCopy();
            // Each copied child is re-parented to the copy, so the new tree does not point back
            // into the original.
            nestedCopy.setParentConstraint(copy);
            copy._nestedConstraints.add(nestedCopy);
         }
      }
      return copy;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void toString(StringBuilder sb, int depth, int indentCount) {
      super.toString(sb, depth, indentCount);
      sb.append("\n");
      // The conjoiner line and the children go one level deeper than this header. With depth 0 and
      // indentCount 2, the conjoiner line and each child header get 2 indent characters, and each
      // child's search target gets 4.
      depth++;
      StringUtil.appendPadding(sb, depth * indentCount, indentChar);
      sb.append("ConstraintConjoiner: ").append(this.getConjoiner());
      for (ConstraintInternal constraintInternal : _nestedConstraints) {
         if (constraintInternal != null) {
            sb.append("\n");
            constraintInternal.toString(sb, depth, indentCount);
         }
      }
   }
}
